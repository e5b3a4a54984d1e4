/*
 * Shows the receipt for one trip, given by the content URI in the launching intent, and lets the
 * user share it as a PNG image or copy its addresses. After the path map view has been laid out,
 * bindTrip reads the trip row, prints its date, requests a static map image of the route and asks
 * for street addresses of its endpoints. bindFares then works out the price, the fare breakdown
 * and the subtotal rows from the trip row and the fare settings of the trip's category. The
 * currency format and distance unit from loadFormats must be set before bindTrip runs, and the
 * address fields it fills feed the address dialog.
 */
package com.syvabex.driverearnings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.syvabex.driverearnings.data.Contract;
import com.syvabex.driverearnings.utils.AddressLookup;
import com.syvabex.driverearnings.utils.NumberUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Fields set in onCreate and loadFormats are read later by bindTrip and by the click listeners, so
 * onCreate has to set them before the first pre-draw pass.
 */
public class ReceiptActivity extends AppCompatActivity {

    /**
     * Content URI of the trip row, taken from the intent data; every trip query uses it.
     */
    private Uri tripUri;

    /**
     * Built once by loadFormats and used for every money amount on the receipt.
     */
    private NumberFormat currencyFormat;
    /**
     * Label appended to the distance value, read from the distance unit setting.
     */
    private String distanceUnit;

    // Width of the path map, used to size the static map request.
    private int mapWidth;
    /**
     * Stay empty until an address lookup returns; the address group click only opens the dialog
     * when at least one of them is filled.
     */
    private String pickupAddress = "";
    private String destinationAddress = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt);

        final Intent intent = getIntent();
        tripUri = intent.getData();

        // Without a trip URI there is nothing to show, so the activity closes right away.
        if (tripUri == null) {
            finish();
            return;
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Must run before bindTrip, which formats amounts with currencyFormat and distances with
        // distanceUnit.
        loadFormats();

        findViewById(R.id.receipt_address_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog text puts the "from" label before the pickup address and the "to"
                // label before the destination on a second line.
                if(!pickupAddress.isEmpty() || !destinationAddress.isEmpty()) {
                    String address = String.format(Locale.getDefault(), "%s%s\n%s%s",
                            getString(R.string.receipt_from), pickupAddress,
                            getString(R.string.receipt_to), destinationAddress);
                    showAddressDialog(address);
                }
            }
        });

        // Bind trip details to views once path map's width is available during onPreDraw.
        final View pathMap = findViewById(R.id.receipt_path_map);
        ViewTreeObserver vto = pathMap.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first, so the trip is bound only once and not on
                // every later redraw.
                pathMap.getViewTreeObserver().removeOnPreDrawListener(this);

                // Before layout the width is 0, so it is read here, where the view already has its
                // final size for the map request.
                mapWidth = pathMap.getWidth();

                bindTrip();

                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_receipt, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_share:
                // The receipt view is drawn into a bitmap of its current on-screen size.
                View receipt = findViewById(R.id.receipt);
                // Bitmap of the receipt view's own size.
                Bitmap receiptBitmap = Bitmap.createBitmap(
                        receipt.getWidth(),
                        receipt.getHeight(),
                        Bitmap.Config.ARGB_8888
                );

                // Painting white first keeps the see-through parts of the view from coming out
                // transparent in the PNG.
                Canvas receiptCanvas = new Canvas(receiptBitmap);
                // Fill background with white so that the transparent part of the receipt
                // will be filled with a white background.
                receiptCanvas.drawColor(Color.WHITE);

                receipt.draw(receiptCanvas);

                try {
                    // Get/create directory to store item temporarily.
                    File receiptDir = new File(getFilesDir(), "receipt");
                    // mkdir is called on every share; if the folder already exists it does nothing
                    // and its result is not checked.
                    receiptDir.mkdir();

                    // Write to file
                    File receiptFile = new File(receiptDir, "receipt.png");
                    // The same file name is used each time, so every share overwrites the previous
                    // image.
                    FileOutputStream fos = new FileOutputStream(receiptFile);
                    try {
                        receiptBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }

                    // Create share intent
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    // The file is handed out through a FileProvider URI, whose authority string
                    // must match the provider declared for the app.
                    share.putExtra(Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(
                                    this,
                                    "com.syvabex.driverearnings.fileprovider",
                                    receiptFile
                            ));
                    share.setType("image/png");
                    // Allow others to read and write the uri temporarily.
                    share.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(
                            share, getString(R.string.menu_receipt_share))
                    );
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // If writing the file fails, the exception is only printed and no chooser opens,
                // yet the menu item still counts as handled.
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the distance unit and currency settings and builds the currency formatter from them.
     */
    private void loadFormats() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        distanceUnit = prefs.getString(
                getString(R.string.settings_distance_unit_key),
                getString(R.string.settings_distance_unit_default)
        );
        String currency = prefs.getString(
                getString(R.string.settings_currency_key),
                getString(R.string.settings_currency_default)
        );
        // getString can return null when null was stored for the key, so the default is applied
        // once more.
        if(currency == null)
            currency = getString(R.string.settings_currency_default);
        // The "auto" value takes the device locale; otherwise the setting gives language and
        // country, with the first two characters as language and everything from index 3 as
        // country, so "en_US" gives Locale("en", "US").
        currencyFormat = NumberFormat.getCurrencyInstance(
                currency.equals(getString(R.string.settings_currency_auto_value))?
                        Locale.getDefault(): new Locale(
                                currency.substring(0, 2),
                                currency.substring(3)
                        )
        );
    }

    /**
     * Queries the trip row and fills the date, path map and fare views from its first row; a null
     * cursor or an empty result leaves the views unchanged.
     */
    private void bindTrip() {
        Cursor tripCursor = getContentResolver().query(tripUri, null, null, null, null);

        if(tripCursor != null) {
            try {
                int timeColumn = tripCursor.getColumnIndex("trip_start_time");
                int onHoldColumn = tripCursor.getColumnIndex("trip_on_hold_time");
                int pathColumn = tripCursor.getColumnIndex("trip_path");

                // The on-hold time column is in seconds and the start time in milliseconds, so it
                // is scaled by 1000 before adding: start 1,000,000 ms plus 30 s gives 1,030,000
                // ms.
                if (tripCursor.moveToFirst()) {
                    // Load date and time
                    showDate(tripCursor.getLong(timeColumn)
                            + tripCursor.getLong(onHoldColumn)*1000L);

                    // Load path
                    showPathMap(tripCursor.getString(pathColumn));

                    // Load fares
                    bindFares(tripCursor);
                }
            }
            finally {
                // The cursor is closed in finally, so it is released even when binding throws.
                tripCursor.close();
            }
        }
    }

    /**
     * Fills price, distance, duration, fare breakdown, subtotal rows and total from the current
     * cursor row plus the fare settings of the trip's category.
     */
    private void bindFares(Cursor tripCursor) {
        int modeColumn = tripCursor.getColumnIndex("trip_mode");
        int catColumn = tripCursor.getColumnIndex("trip_category_name");
        int fareColumn = tripCursor.getColumnIndex("trip_fare");
        int surgeColumn = tripCursor.getColumnIndex("trip_surge_rate");
        int tollColumn = tripCursor.getColumnIndex("trip_toll");
        int adjustColumn = tripCursor.getColumnIndex("trip_adjust");
        int tripDistColumn = tripCursor.getColumnIndex("trip_on_trip_dist");
        int tripTimeColumn = tripCursor.getColumnIndex("trip_on_trip_time");

        // If the category has no row, the bundle is empty and every category value below falls
        // back to 0.
        Bundle fares = loadCategoryFares(tripCursor.getString(catColumn));
        float baseFare = fares.getFloat("category_base_fare", 0);
        float minFare = fares.getFloat("category_min_fare", 0);
        float perMinute = fares.getFloat("category_per_minute", 0);
        float perDist = fares.getFloat("category_per_distance", 0);
        float bookingFee = fares.getFloat("category_booking_fee", 0);

        TextView price = (TextView) findViewById(R.id.receipt_price_value);
        TextView distance = (TextView) findViewById(R.id.receipt_distance_value);
        TextView duration = (TextView) findViewById(R.id.receipt_duration_value);

        int mode = tripCursor.getInt(modeColumn);
        float originalFare = tripCursor.getFloat(fareColumn);
        // Surge is stored in tenths, so 15 becomes 1.5x and 10 becomes 1.0x.
        float surgeRate = 0.1f * tripCursor.getInt(surgeColumn);
        float toll = tripCursor.getFloat(tollColumn);
        float adjust = tripCursor.getFloat(adjustColumn);
        // Example: fare 10.00, surge 1.5, booking fee 2.00, toll 1.00, adjustment -0.50 gives
        // 15.00 + 2.00 + 1.00 - 0.50 = 17.50.
        float fare = originalFare * surgeRate + bookingFee + toll + adjust;
        // Distance is stored in hundredths of the chosen unit, so 1234 shows as "12.34".
        float tripDist = 0.01f * tripCursor.getInt(tripDistColumn);
        // Seconds on trip; formatElapsedTime turns 900 into "15:00".
        int tripTime = tripCursor.getInt(tripTimeColumn);

        // Mode 2 is a cancellation: only the fare and the adjustment count.
        if (mode == 2) {
            price.setText(currencyFormat.format(originalFare + adjust));
        }
        else {
            price.setText(currencyFormat.format(fare));
        }
        distance.setText(String.format(Locale.getDefault(),
                "%.2f %s", tripDist, distanceUnit));
        duration.setText(DateUtils.formatElapsedTime(tripTime));

        // Show surge rate
        TextView surgeRateTextView = (TextView) findViewById(R.id.receipt_surge_value);
        // Since surge moves in tenths, a threshold of 1.05 shows the label from 1.1x up and hides
        // it at 1.0x; cancellations never show it.
        if(surgeRate > 1.05 && mode != 2) {
            surgeRateTextView.setText(String.format(Locale.getDefault(),
                    "(%.1fx)", surgeRate));
        } else {
            surgeRateTextView.setText("");
        }

        ViewGroup normalFareGroup = (ViewGroup) findViewById(R.id.receipt_normal_fare_group);
        ViewGroup singleLineFareGroup = (ViewGroup) findViewById(
                R.id.receipt_single_line_fare_group);

        if (mode == 2) {
            // If it's a cancellation, hide the fare breakdown.
            singleLineFareGroup.setVisibility(View.VISIBLE);
            normalFareGroup.setVisibility(View.GONE);

            // Child 0 of the single-line group is its label and child 1 its amount; the
            // cancellation fee is the unsurged fare.
            TextView textView = (TextView) singleLineFareGroup.getChildAt(0);
            textView.setText(R.string.receipt_cancellation_fee);

            textView = (TextView) singleLineFareGroup.getChildAt(1);
            textView.setText(currencyFormat.format(originalFare));
        }
        else if (originalFare > minFare) {
            // Calculate base fare, distance charge and time charge after surge.
            float baseAmount = baseFare * surgeRate;
            // Each part is scaled by the surge: 12.34 distance at 1.00 per unit and 1.5x surge
            // gives 18.51.
            float distAmount = tripDist * perDist * surgeRate;
            // Seconds are turned into minutes first: 900 s at 0.20 per minute and 1.5x surge gives
            // 15 × 0.20 × 1.5 = 4.50.
            float timeAmount = (tripTime / 60f) * perMinute * surgeRate;

            // Show normal fare group
            normalFareGroup.setVisibility(View.VISIBLE);

            // Amounts go to children 1, 3 and 5 in base, distance, time order, so the layout's
            // child order must keep these positions.
            TextView textView = (TextView) normalFareGroup.getChildAt(1);
            textView.setText(currencyFormat.format(baseAmount));

            textView = (TextView) normalFareGroup.getChildAt(3);
            textView.setText(currencyFormat.format(distAmount));

            textView = (TextView) normalFareGroup.getChildAt(5);
            textView.setText(currencyFormat.format(timeAmount));

            // Calculate surcharge/discount after surge.
            float extraCharge = NumberUtils.roundToHundredths(
                    originalFare*surgeRate - (baseAmount + distAmount + timeAmount));

            // The remainder between the surged fare and the three computed parts is shown as a
            // surcharge if positive and as a discount if negative; at exactly 0 the row is hidden.
            if (extraCharge == 0) {
                singleLineFareGroup.setVisibility(View.GONE);
            }
            else {
                singleLineFareGroup.setVisibility(View.VISIBLE);

                TextView textView1 = (TextView) singleLineFareGroup.getChildAt(0);
                textView1.setText(extraCharge > 0? R.string.receipt_surcharge: R.string.receipt_discount);

                textView1 = (TextView) singleLineFareGroup.getChildAt(1);
                textView1.setText(formatSignedAmount(extraCharge));
            }
        }
        else {
            // If it's a min fare, hide the fare breakdown.
            normalFareGroup.setVisibility(View.GONE);
            // When the fare does not exceed the category minimum, only one "minimum fare" line is
            // shown, with the minimum scaled by the surge.
            singleLineFareGroup.setVisibility(View.VISIBLE);

            TextView textView = (TextView) singleLineFareGroup.getChildAt(0);
            textView.setText(R.string.receipt_minimum_fare);

            textView = (TextView) singleLineFareGroup.getChildAt(1);
            textView.setText(currencyFormat.format(minFare*surgeRate));
        }

        // Show the subtotal breakdown if it's not a cancellation and at least one of
        // booking fee, toll and adjustment is non-zero.
        ViewGroup subtotalGroup = (ViewGroup) findViewById(R.id.receipt_subtotal_group);
        ViewGroup bookingFeeGroup = (ViewGroup) findViewById(R.id.receipt_booking_fee_group);
        ViewGroup tollGroup = (ViewGroup) findViewById(R.id.receipt_toll_group);
        ViewGroup adjustGroup = (ViewGroup) findViewById(R.id.receipt_adjust_group);
        View divider8 = findViewById(R.id.receipt_divider_8);

        // The subtotal is the surged fare before fees; the booking fee and toll rows appear only
        // when positive, while the adjustment row appears for any nonzero value because it can be
        // negative.
        if (mode != 2 && (bookingFee > 0 || toll > 0 || adjust != 0)) {
            // Show subtotal row
            subtotalGroup.setVisibility(View.VISIBLE);
            divider8.setVisibility(View.VISIBLE);

            TextView textView = (TextView) subtotalGroup.getChildAt(1);
            textView.setText(currencyFormat.format(originalFare*surgeRate));

            // Only show non-zero items.
            if (bookingFee > 0) {
                bookingFeeGroup.setVisibility(View.VISIBLE);
                textView = (TextView) bookingFeeGroup.getChildAt(1);
                textView.setText(currencyFormat.format(bookingFee));
            } else {
                bookingFeeGroup.setVisibility(View.GONE);
            }

            if (toll > 0) {
                tollGroup.setVisibility(View.VISIBLE);
                textView = (TextView) tollGroup.getChildAt(1);
                textView.setText(currencyFormat.format(toll));
            } else {
                tollGroup.setVisibility(View.GONE);
            }

            if (adjust != 0) {
                adjustGroup.setVisibility(View.VISIBLE);
                textView = (TextView) adjustGroup.getChildAt(1);
                textView.setText(formatSignedAmount(adjust));
            }
            else {
                adjustGroup.setVisibility(View.GONE);
            }
        }
        // For a cancellation with an adjustment, show only the subtotal and the adjustment.
        else if (mode == 2 && adjust != 0) {
            // For a cancellation the subtotal is the unsurged fare, matching the cancellation fee
            // line above.
            subtotalGroup.setVisibility(View.VISIBLE);
            bookingFeeGroup.setVisibility(View.GONE);
            tollGroup.setVisibility(View.GONE);
            adjustGroup.setVisibility(View.VISIBLE);
            divider8.setVisibility(View.VISIBLE);

            TextView textView = (TextView) subtotalGroup.getChildAt(1);
            textView.setText(currencyFormat.format(originalFare));

            textView = (TextView) adjustGroup.getChildAt(1);
            textView.setText(formatSignedAmount(adjust));
        }
        // Otherwise hide the whole subtotal breakdown.
        else {
            subtotalGroup.setVisibility(View.GONE);
            bookingFeeGroup.setVisibility(View.GONE);
            tollGroup.setVisibility(View.GONE);
            adjustGroup.setVisibility(View.GONE);
            divider8.setVisibility(View.GONE);
        }

        // Show total amount
        TextView total = (TextView) findViewById(R.id.receipt_total_value);
        // Uses the same choice as the price field, so price and total always agree.
        total.setText(currencyFormat.format(mode == 2?
                originalFare + adjust: fare));
    }

    /**
     * Reads the user's time format pattern, which showDate appends to the fixed date pattern.
     */
    private String getTimeFormat() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getString(
                getString(R.string.settings_time_format_key),
                getString(R.string.settings_time_format_default)
        );
    }

    private void showDate(long dateInMilliseconds) {
        // With a pattern such as "HH:mm" this prints something like "Mon, 3 Jun 2019 - 14:05",
        // with names in the device locale.
        String dateTimeFormat = "EEE, d MMM yyyy - " + getTimeFormat();
        SimpleDateFormat dateForm = new SimpleDateFormat(dateTimeFormat,
                Locale.getDefault());
        String formattedDate = dateForm.format(dateInMilliseconds);

        TextView textView = (TextView) findViewById(R.id.receipt_date);
        textView.setText(formattedDate);
    }

    private void showPathMap(final String encodedPath) {
        // Without a recorded path there are no endpoints to look up, so the address group is
        // hidden and the map stays empty.
        if(encodedPath == null || encodedPath.isEmpty()) {
            findViewById(R.id.receipt_address_group).setVisibility(View.GONE);
            return;
        }

        // Obtain the latlng list from the polyline.
        List<LatLng> latLngList = PolyUtil.decode(encodedPath);
        // The first decoded point is the pickup and the last the destination; with one point both
        // are the same point.
        int size = latLngList.size();
        final LatLng pickup = latLngList.get(0);
        final LatLng destination = latLngList.get(size-1);

        // Show pickup address
        AddressLookup.fetchAddress(this, pickup, new Function1<String, Unit>() {
            @Override
            public Unit invoke(String address) {
                TextView tvPickup = (TextView) findViewById(R.id.receipt_pickup_location);
                tvPickup.setText(address);
                // The lookup callback writes the address both to the view and to the field that
                // the address dialog reads.
                pickupAddress = address;
                return null;
            }
        });

        // Show destination address if it is available.
        if (size > 1) {
            // With a single point there is no separate destination, so that lookup is skipped and
            // destinationAddress stays empty.
            AddressLookup.fetchAddress(this, destination, new Function1<String, Unit>() {
                @Override
                public Unit invoke(String address) {
                    TextView tvDestination = (TextView) findViewById(R.id.receipt_destination);
                    tvDestination.setText(address);
                    destinationAddress = address;
                    return null;
                }
            });
        }

        // Determine width and height for map image to keep a 9:5
        // aspect ratio as well as not exceeding 640 px (max staticmap size).
        int width = mapWidth;
        // Views up to 640 px wide are requested at their own width; wider views ask for half the
        // width with scale 2, so the returned image still covers the view.
        boolean isMdpi = true;
        if(mapWidth > 640) {
            isMdpi = false;
            // Example: a 1080 px view requests min(640, 540) = 540 px with scale 2.
            width = Math.min(640, mapWidth / 2);
        }
        // Keeps a 9:5 ratio: 540 wide gives (int)(540 × 5 / 9) = 300 high, and 500 wide gives 277.
        int height = (int) (width * 5 / 9f);
        int scale = 2;

        // Build staticmap url.
        Uri.Builder uriBuilder = Uri.parse("https://maps.googleapis.com/maps/api/staticmap")
                .buildUpon()
                .appendQueryParameter("size", width+"x"+height)
                // Style for the static map
                .appendQueryParameter("style", "feature:administrative|visibility:off")
                .appendQueryParameter("style", "feature:poi|visibility:off")
                .appendQueryParameter("style", "feature:transit|visibility:off")
                .appendQueryParameter("style", "feature:landscape|element:geometry|color:0xebe8de");
        // Only the half-size request needs scale 2 to come back at full pixel size.
        if(!isMdpi)
            uriBuilder.appendQueryParameter("scale", "2");
        // The route line and the destination marker are drawn only when the path has more than one
        // point; the route is sent in its encoded form as received.
        if(size > 1) {
            uriBuilder.appendQueryParameter("path",
                    String.format(Locale.ENGLISH,
                            "weight:%d|color:0x2dbae4ff|enc:%s", isMdpi ? 4 : 3, encodedPath))
                    .appendQueryParameter("markers",
                            String.format(Locale.ENGLISH,
                                    "anchor:center%s|icon:https://goo.gl/qHMP5n|%.6f,%.6f",
                                    isMdpi ? "" : "|scale:"+scale,
                                    destination.latitude, destination.longitude));
        }
        // The pickup marker is always added, so a one-point path still shows its location.
        uriBuilder.appendQueryParameter("markers",
                String.format(Locale.ENGLISH,
                        "anchor:center%s|icon:https://goo.gl/M6i5XM|%.6f,%.6f",
                        isMdpi ? "" : "|scale:"+scale, pickup.latitude, pickup.longitude))
                .appendQueryParameter("key", getString(R.string.google_maps_api_key));

        // Load the map image.
        Glide.with(this)
                .load(uriBuilder.build())
                .into((ImageView) findViewById(R.id.receipt_path_map));
    }

    /**
     * Returns the category's fare settings keyed by column name; an unknown category or a null
     * cursor gives an empty bundle.
     */
    private Bundle loadCategoryFares(String category) {
        Bundle fares = new Bundle();

        // The reads below fetch by position, so this order fixes which index holds which value.
        String[] projection = new String[] {
                "category_base_fare",
                "category_min_fare",
                "category_per_minute",
                "category_per_distance",
                "category_booking_fee" };
        String selection = "category_name=?";
        String[] selectionArgs = { category };

        Cursor cursor = getContentResolver().query(
                Contract.CategoryEntry.categoryUri, projection,
                selection, selectionArgs, null
        );

        if(cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Negative values from the table are clamped to 0, so none of the amounts
                    // computed from them can go below zero.
                    float baseFare = Math.max(0, cursor.getFloat(0));
                    float minFare = Math.max(0, cursor.getFloat(1));
                    float perMinute = Math.max(0, cursor.getFloat(2));
                    float perDist = Math.max(0, cursor.getFloat(3));
                    float bookingFee = Math.max(0, cursor.getFloat(4));
                    fares.putFloat("category_base_fare", baseFare);
                    fares.putFloat("category_min_fare", minFare);
                    fares.putFloat("category_per_minute", perMinute);
                    fares.putFloat("category_per_distance", perDist);
                    fares.putFloat("category_booking_fee", bookingFee);
                }
            }
            finally {
                cursor.close();
            }
        }

        return fares;
    }

    /**
     * Puts the sign before the currency symbol: -2.5 prints "- " then the formatted 2.50, and 0
     * prints with "+ ".
     */
    private String formatSignedAmount(float amount) {
        return amount >= 0? "+ "+currencyFormat.format(amount): "- "+currencyFormat.format(-amount);
    }

    /**
     * Shows the pickup and destination text in a dialog whose copy button places it on the
     * clipboard.
     */
    private void showAddressDialog(final String address) {
        // Create custom title view.
        TextView tvTitle = (TextView) getLayoutInflater().inflate(R.layout.dialog_custom_title, null);
        tvTitle.setText(R.string.receipt_dialog_address_title);

        new AlertDialog.Builder(this)
                .setCustomTitle(tvTitle)
                .setMessage(address)
                .setPositiveButton(R.string.dialog_button_copy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(null, address);
                        String text;
                        // If the clipboard service is not available, nothing is copied and an
                        // error toast appears instead.
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                            text = getString(R.string.trip_toast_text_copied);
                        } else {
                            text = getString(R.string.toast_error_occurred);
                        }
                        Toast.makeText(ReceiptActivity.this, text, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.dialog_button_close, null)
                .create().show();
    }
}
