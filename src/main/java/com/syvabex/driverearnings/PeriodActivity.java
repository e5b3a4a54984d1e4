/*
 * Shows one work period as a header of totals, a per-trip graph, a static map of trip points and
 * the list of its trips, all fed by two loaders on the period's content URI. Loader 2 reads the
 * period row (start time, fuel settings, note), and loader 1 reads the period's trips. Its
 * onLoadFinished walks the trips twice: newest-first over every row for graph snapshots and
 * category chips, then oldest-first over the category-filtered rows for totals, averages and
 * per-trip extremes. Hidden categories, valueToView, splitValue and the show flags are shared
 * state, and changing any of them restarts loader 1 so that everything is rebuilt. Note, goal,
 * fuel and delete actions write back through the content resolver.
 */
package com.syvabex.driverearnings;

import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.syvabex.driverearnings.data.Contract.TripEntry;
import com.syvabex.driverearnings.utils.CategoryFilteredCursor;
import com.syvabex.driverearnings.utils.GlideUtils;
import com.syvabex.driverearnings.utils.LocationServiceGoogle;
import com.syvabex.driverearnings.utils.NumberUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Serves as its own callbacks for loader ids 1 (the trips) and 2 (the period row); the same id
 * numbers are used by every restartLoader call in this class.
 */
public class PeriodActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set in loadPreferences from the chosen currency locale. currencyFractionDigits is that
     * format's maximum fraction digits, and the on-hold fuel share is rounded to that many
     * decimals so it matches what is displayed.
     */
    public NumberFormat currencyFormat;
    public int currencyFractionDigits;

    /**
     * Text appended after every formatted distance and inserted into the per-distance label in
     * onCreate.
     */
    public String distanceUnit;

    private SharedPreferences prefs;
    private TripListAdapter tripAdapter;
    private Uri periodUri;

    /**
     * Category names toggled off by tapping their chips. Their trips are dropped from the totals,
     * list and map by CategoryFilteredCursor, and they are drawn with zero values in the graph.
     * The initializer block creates the list before onCreate, so it is never null.
     */
    private List<String> hiddenCategories;

    /**
     * The three show flags are persisted in the "last_values" preferences and flipped from the
     * options menu.
     */
    public boolean showFuel;
    public boolean showGraphs;
    public boolean showMap;

    /**
     * Index into topInfoIds that selects both the highlighted header tile and the case of the
     * graph switch in onLoadFinished; splitValue shows on-hold and on-trip parts separately.
     */
    public int valueToView;
    public boolean splitValue;

    private ViewGroup noteGroup;

    private ViewGroup periodGraphicGroup;
    private ViewGroup mapGroup;

    /**
     * Index 0 holds earnings per distance, 1 earnings per hour and 2 earnings per trip, filled by
     * the totals pass of loader 1.
     */
    public float[] averages = {0,0,0};
    /**
     * Per-trip extremes of the same three rates, seeded from the oldest filtered trip and updated
     * only by trips whose mode is neither 1 nor 3.
     */
    public float[] maxValues = {0,0,0};
    public float[] minValues = {0,0,0};

    private String note;

    /**
     * Read from the period row by loader 2 and passed as extras to TripActivity when a trip is
     * opened.
     */
    private float lastFuelConsumption;
    private float lastFuelPrice;

    /**
     * Ids of the filtered trips in ascending start-time order, rebuilt on each totals pass and
     * sent to TripActivity as a long array.
     */
    private List<Long> tripIds;

    private View headerView;

    /**
     * The position in this array is the valueToView code: 0 earnings, 1 distance, 2 duration, 3
     * trips, 4 per distance, 5 per hour, 6 per trip, 7 cash. The graph switch in onLoadFinished
     * relies on this order.
     */
    private final int[] topInfoIds = {
            R.id.top_info_earnings,
            R.id.top_info_distance,
            R.id.top_info_duration,
            R.id.top_info_trips,
            R.id.top_info_earnings_per_dist,
            R.id.top_info_earnings_per_hour,
            R.id.top_info_earnings_per_trip,
            R.id.top_info_cash
    };

    /**
     * Registered as a field initializer because an activity must register result callbacks before
     * it reaches the started state.
     */
    private final ActivityResultLauncher<Intent> settingsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSettingsResult);

    {
        // Runs at construction, before onCreate.
        hiddenCategories = new ArrayList<>();
    }

    /**
     * Formats a distance in the default locale and appends distanceUnit, so 12.5 with unit "km"
     * gives "12.5 km" under an English locale.
     */
    private String formatWithUnit(float value, NumberFormat format) {
        return String.format(
                Locale.getDefault(),
                "%s %s",
                format.format(value),
                distanceUnit);
    }

    /**
     * The map screen receives the same period URI and loads its own data from it.
     */
    private void openMap() {
        Intent intent = new Intent(this, PeriodMapActivity.class);
        intent.setData(periodUri);
        startActivity(intent);
    }

    /**
     * Builds a Static Maps request with one marker group per trip_mode, then loads it into the
     * first child of mapGroup. If no trip has a usable path, the map is hidden and, unless the
     * screen is finishing, a toast is shown.
     */
    private void loadStaticMap(Cursor cursor) {
        Uri.Builder builder = Uri.parse("https://maps.googleapis.com/maps/api/staticmap").buildUpon();

        // Uses the real screen width. Wider than 640 px, the request asks for half the width,
        // capped at 640, at scale 2: a 1080 px screen gives 540x300, since 540*5/9 = 300. A 600 px
        // screen gives 600x333 at scale 1.
        DisplayMetrics metrics = new DisplayMetrics();
        Objects.requireNonNull(getDisplay()).getRealMetrics(metrics);
        int width = metrics.widthPixels;
        final boolean dualResolution = width > 640;
        if (dualResolution) {
            width = Math.min(640, width / 2);
        }
        int height = (int) ((float) width * 5 / 9);
        String size = width + "x" + height;

        builder.appendQueryParameter("size", size);

        // Each style is a separate repeated query parameter; appendQueryParameter adds a new key
        // each time rather than replacing the earlier one.
        builder.appendQueryParameter("style", "feature:administrative|visibility:off");
        builder.appendQueryParameter("style", "feature:poi|visibility:off");
        builder.appendQueryParameter("style", "feature:transit|visibility:off");
        builder.appendQueryParameter("style", "feature:landscape|element:geometry|color:0xebe8de");

        if (dualResolution)
            builder.appendQueryParameter("scale", "2");

        // Column indices are looked up by name because the caller passes the full trip projection.
        int tripPathIndex = cursor.getColumnIndex("trip_path");
        int onHoldPathIndex = cursor.getColumnIndex("trip_on_hold_path");
        int modeIndex = cursor.getColumnIndex("trip_mode");

        // Each builder collects one marker group: the style prefix is written once, before the
        // first point, followed by "|lat,lng" for each qualifying trip.
        StringBuilder completedSB = new StringBuilder(cursor.getCount() * 24);
        StringBuilder toHomeSB = new StringBuilder();
        StringBuilder canceledSB = new StringBuilder();
        StringBuilder pausedSB = new StringBuilder();

        // Rewinds first, so every row is read no matter where the caller left the cursor.
        cursor.moveToPosition(-1);

        LatLng markerLatLng;
        while (cursor.moveToNext()) {
            String path;
            List<LatLng> latLngList;
            // Modes 0 and 2 mark the first point of trip_path; modes 1 and 3 mark the last point
            // of trip_on_hold_path. Rows with any other mode, or with a null or empty path, add no
            // marker.
            switch (cursor.getInt(modeIndex)) {
                case 0:
                    path = cursor.getString(tripPathIndex);
                    if (path != null && !path.isEmpty()) {
                        if (completedSB.length() == 0) {
                            completedSB.append("size:mid|color:0x323232");
                            if (dualResolution) {
                                completedSB.append("|scale:2");
                            }
                        }
                        // PolyUtil.decode turns the stored encoded polyline into a list of LatLng
                        // points.
                        latLngList = PolyUtil.decode(path);
                        markerLatLng = latLngList.get(0);
                        // Locale.ENGLISH keeps the decimal separator a dot whatever the device
                        // locale, so the coordinates stay parseable in the URL.
                        completedSB.append(String.format(Locale.ENGLISH, "|%.6f,%.6f",
                                markerLatLng.latitude, markerLatLng.longitude));
                    }
                    break;
                case 2:
                    path = cursor.getString(tripPathIndex);
                    if (path != null && !path.isEmpty()) {
                        if (canceledSB.length() == 0) {
                            canceledSB.append("size:mid|color:0x983737");
                            if (dualResolution) {
                                canceledSB.append("|scale:2");
                            }
                        }
                        latLngList = PolyUtil.decode(path);
                        markerLatLng = latLngList.get(0);
                        canceledSB.append(String.format(Locale.ENGLISH, "|%.6f,%.6f",
                                markerLatLng.latitude, markerLatLng.longitude));
                    }
                    break;
                case 1:
                    path = cursor.getString(onHoldPathIndex);
                    if (path != null && !path.isEmpty()) {
                        if (toHomeSB.length() == 0) {
                            toHomeSB.append("size:mid|color:0x32326f");
                            if (dualResolution) {
                                toHomeSB.append("|scale:2");
                            }
                        }
                        latLngList = PolyUtil.decode(path);
                        // The last point is used here, where the first point is used for modes 0
                        // and 2.
                        markerLatLng = latLngList.get(latLngList.size() - 1);
                        toHomeSB.append(String.format(Locale.ENGLISH,"|%.6f,%.6f",
                                markerLatLng.latitude, markerLatLng.longitude));
                    }
                    break;
                case 3:
                    path = cursor.getString(onHoldPathIndex);
                    if (path != null && !path.isEmpty()) {
                        if (pausedSB.length() == 0) {
                            pausedSB.append("size:mid|color:0xd6a832");
                            if (dualResolution) {
                                pausedSB.append("|scale:2");
                            }
                        }
                        latLngList = PolyUtil.decode(path);
                        markerLatLng = latLngList.get(latLngList.size() - 1);
                        pausedSB.append(String.format(Locale.ENGLISH, "|%.6f,%.6f",
                                markerLatLng.latitude, markerLatLng.longitude));
                    }
                    break;
            }
        }

        // Non-empty groups are added as repeated "markers" parameters in a fixed order: completed,
        // canceled, to-home, paused.
        boolean atLeastOne = false;
        if (completedSB.length()>0) {
            builder.appendQueryParameter("markers", completedSB.toString());
            atLeastOne = true;
        }

        if (canceledSB.length()>0) {
            builder.appendQueryParameter("markers", canceledSB.toString());
            atLeastOne = true;
        }

        if (toHomeSB.length()>0) {
            builder.appendQueryParameter("markers", toHomeSB.toString());
            atLeastOne = true;
        }

        if (pausedSB.length()>0) {
            builder.appendQueryParameter("markers", pausedSB.toString());
            atLeastOne = true;
        }

        builder.appendQueryParameter("key", getString(R.string.google_maps_api_key));

        // Glide shows the placeholder while the image downloads. The image goes into child 0 of
        // mapGroup, and child 1 carries the click listener set in onCreate.
        if (atLeastOne) {
            mapGroup.setVisibility(View.VISIBLE);
            GlideUtils.getRequestManagerForActivity(this)
                    .load(builder.build())
                    .placeholder(R.drawable.map_placeholder)
                    .into((ImageView) mapGroup.getChildAt(0));
        } else {
            mapGroup.setVisibility(View.GONE);
            // A screen finishing after its period was deleted keeps "Activity deleted" as its last toast.
            if (!isFinishing()) Toast.makeText(this, R.string.toast_nothing_to_show_map, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Scans every running service of the device for LocationServiceGoogle by class name. Its
     * result decides how a period is deleted and whether the settings menu item is shown.
     */
    private boolean isLocationServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (LocationServiceGoogle.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only an OK result carrying data is acted on. A fuel change rewrites every trip's fuel cost
     * and earnings; a goal change copies the goal extras into the period row.
     */
    private void onSettingsResult(ActivityResult result) {
        Intent intent = result.getData();
        if (result.getResultCode() == RESULT_OK && intent != null) {
            boolean goalChanged = intent.getBooleanExtra("goal_changed", false);
            boolean fuelChanged = intent.getBooleanExtra("fuel_changed", false);

            if (fuelChanged) {
                float lastFuelConsumption = intent.getFloatExtra("last_fuel_consumption", 0);
                float lastFuelPrice = intent.getFloatExtra("last_fuel_price", 0);
                recalculateFuel(lastFuelConsumption, lastFuelPrice);
            }

            if (goalChanged) {
                saveGoal(intent);
            }
        }
    }

    /* VIEWS LISTENERS ================================================================================================================================= */

    private void onMapClick(View view) {
        openMap();
    }

    /**
     * id is the row _id of the adapter's cursor, so the trip URI can be built directly. The header
     * view was added as non-selectable, so header taps do not arrive here.
     */
    private void onTripClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(PeriodActivity.this, TripActivity.class);

        intent.setData(ContentUris.withAppendedId(TripEntry.tripUri, id));
        intent.putExtra("last_fuel_consumption", lastFuelConsumption);
        intent.putExtra("last_fuel_price", lastFuelPrice);

        // Unboxes tripIds into the long[] that the intent extra needs, keeping the ascending
        // start-time order.
        long[] ids = new long[tripIds.size()];

        for(int i=0; i<tripIds.size(); i++) {
            ids[i] = tripIds.get(i);
        }

        intent.putExtra("trip_ids", ids);
        startActivity(intent);
    }

    /**
     * The chip's tag is the category name set when the chips were built. The alpha values match
     * the ones used when the chips are rebuilt, so the look stays the same after the reload that
     * follows.
     */
    private void toggleCategory(View view) {
        String categoryName = (String) view.getTag();

        // toggle hidden categories
        if (hiddenCategories.contains(categoryName)) {
            hiddenCategories.remove(categoryName);
            view.setAlpha(1);
        } else {
            hiddenCategories.add(categoryName);
            view.setAlpha(0.4F);
        }

        // Update trips and values
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    /**
     * Writes only the note column of the period row; an empty string is how a removed note is
     * stored.
     */
    private void saveNote(String note) {
        ContentValues values = new ContentValues();
        values.put("period_note", note);
        getContentResolver().update(periodUri, values, null, null);
    }

    private void openSettings() {
        Intent intent = new Intent(this, ActivitySettingsDialog.class);
        intent.setData(periodUri);
        settingsLauncher.launch(intent);
    }

    /**
     * Asks for confirmation before deleting the whole period.
     */
    private void confirmDeletePeriod() {
        TextView titleTV = (TextView) getLayoutInflater().inflate(R.layout.dialog_custom_title, null);
        titleTV.setText(R.string.dialog_title_delete_period);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(titleTV)
                .setMessage(R.string.dialog_message_cannot_undone)
                .setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // While the location service is running, the period is not deleted here;
                        // the broadcast hands the deletion to whatever receives it.
                        if (isLocationServiceRunning()) {
                            sendBroadcast(new Intent("intent_filter_delete_activity"));
                        } else {
                            deletePeriod();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * Clears the on-screen note and saves an empty note. The field note keeps its old text, so the
     * next edit dialog starts from it.
     */
    private void confirmDeleteNote() {
        TextView titleTV = (TextView) getLayoutInflater().inflate(R.layout.dialog_custom_title, null);
        titleTV.setText(R.string.period_dialog_delete_note_title);

        new AlertDialog.Builder(this)
                .setCustomTitle(titleTV)
                .setMessage(R.string.period_dialog_delete_note_message)
                .setPositiveButton(R.string.dialog_button_remove, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        noteGroup.setVisibility(View.GONE);
                        ((TextView) noteGroup.findViewById(R.id.period_header_note_textview)).setText("");
                        saveNote("");
                    }
                })
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .create()
                .show();
    }

    /**
     * The dialog starts with the current note and the cursor at its end (position 0 when there is
     * no note). OK saves the text, and the note group is shown only when the text is non-empty.
     */
    private void editNote() {
        TextView title = (TextView) getLayoutInflater().inflate(R.layout.dialog_custom_title, null);
        title.setText(R.string.period_dialog_edit_note_title);
        View layout = getLayoutInflater().inflate(R.layout.dialog_edit_note, null);
        EditText editText = layout.findViewById(R.id.quick_dialog_note_edittext);
        editText.setText(note);
        editText.setSelection(note == null ? 0 : note.length());
        AlertDialog dialog = new AlertDialog.Builder(PeriodActivity.this)
                .setCustomTitle(title)
                .setView(layout)
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        note = editText.getText().toString();
                        noteGroup.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);
                        ((TextView) noteGroup.findViewById(R.id.period_header_note_textview)).setText(note);
                        saveNote(note);
                    }
                })
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .create();
        // Asks for the soft keyboard to open with the dialog so the note can be typed at once.
        Window window = dialog.getWindow();
        if(window != null) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Also opened from onCreate when the launching intent has show_goal set.
     */
    private void openGoal() {
        Intent intent = new Intent(this, GoalActivity.class);
        intent.setData(periodUri);
        startActivity(intent);
    }

    /**
     * Saves the new fuel consumption and price on the period, then recomputes each of its trips.
     * The fuel cost is 0.01*(on-trip + on-hold distance)*price/fuel. Earnings keep their sum with
     * fuel constant: old earnings + old fuel cost - new fuel cost.
     */
    private void recalculateFuel(float fuel, float price) {
        ContentValues values = new ContentValues();
        values.put("period_fuel_consumption", fuel);
        values.put("period_fuel_cost", price);

        getContentResolver().update(periodUri, values, null, null);

        // Query
        String[] projection = {
                "_id",
                "trip_on_hold_dist",
                "trip_on_trip_dist",
                "trip_earnings",
                "trip_to_fuel"};

        String selection = "period_id=?";
        String[] selectionArgs = {String.valueOf(ContentUris.parseId(periodUri))};

        // Reads all trips of the period, with no category filter, so hidden trips are recalculated
        // too.
        Cursor cursor = getContentResolver().query(TripEntry.tripUri, projection, selection, selectionArgs, null);
        // A null cursor leaves the period row updated but no trip changed.
        if (cursor == null) return;

        int idIndex = cursor.getColumnIndex("_id");
        int onHoldDistIndex = cursor.getColumnIndex("trip_on_hold_dist");
        int distOnBoardIndex = cursor.getColumnIndex("trip_on_trip_dist");
        int fuelIndex = cursor.getColumnIndex("trip_to_fuel");
        int earningsIndex = cursor.getColumnIndex("trip_earnings");

        float onTripDist, onHoldDist, newFuelCosts;
        while (cursor.moveToNext()) {
            onTripDist = cursor.getFloat(distOnBoardIndex);
            onHoldDist = cursor.getFloat(onHoldDistIndex);
            // Example: stored distances 3000 and 2000, price 1.5 and fuel 5 give 0.01*5000*1.5/5 =
            // 15.
            newFuelCosts = 0.01F * (onTripDist+onHoldDist) * price / fuel;

            float previousFuelCosts = cursor.getFloat(fuelIndex);
            // With earnings 40 and an old fuel cost of 10, a new cost of 15 gives 40 + 10 - 15 =
            // 35.
            float earnings = cursor.getFloat(earningsIndex)
                    + previousFuelCosts
                    - newFuelCosts;

            long id = cursor.getLong(idIndex);
            ContentValues newValues = new ContentValues();
            // Both values are rounded to hundredths before they are stored.
            newValues.put("trip_to_fuel", NumberUtils.roundToHundredths(newFuelCosts));
            newValues.put("trip_earnings", NumberUtils.roundToHundredths(earnings));
            Uri tripUri = ContentUris.withAppendedId(TripEntry.tripUri, id);
            getContentResolver().update(tripUri, newValues, null, null);
        }
        cursor.close();
        // Reloads the trips so the graph, totals and stored period totals reflect the new costs.
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    /**
     * Copies the four goal values from the settings result into the period row; missing extras
     * become 0.
     */
    private void saveGoal(Intent intent) {
        float lastGoalEarnings = intent.getFloatExtra("last_goal_earnings", 0f);
        float lastGoalDistance = intent.getFloatExtra("last_goal_distance", 0f);
        float lastGoalDuration = intent.getLongExtra("last_goal_duration", 0);
        float lastGoalTrips = intent.getIntExtra("last_goal_trips", 0);

        ContentValues values = new ContentValues();
        values.put("period_goal_earnings", lastGoalEarnings);
        values.put("period_goal_distance", lastGoalDistance);
        values.put("period_goal_duration", lastGoalDuration);
        values.put("period_goal_trips", lastGoalTrips);

        getContentResolver().update(periodUri, values, null, null);
    }

    /**
     * One listener serves both note icons and dispatches on the id of the tapped view.
     */
    private void setupNoteViews() {
        noteGroup = headerView.findViewById(R.id.period_header_note_group);

        // Set up the OnClickListener
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.period_header_edit_note_imageview:
                        editNote();
                        break;
                    case R.id.period_header_delete_note_imageview:
                        confirmDeleteNote();
                        break;
                }
            }
        };

        noteGroup.findViewById(R.id.period_header_edit_note_imageview).setOnClickListener(onClickListener);
        noteGroup.findViewById(R.id.period_header_delete_note_imageview).setOnClickListener(onClickListener);
    }

    /**
     * Reads the distance unit and currency from the default shared preferences. The "auto" value
     * uses the device locale. Any other value is split into a language of its first two characters
     * and a country from index 3 on, skipping the character at index 2, so it must be at least
     * three characters long.
     */
    private void loadPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        distanceUnit = preferences.getString(
                getString(R.string.settings_distance_unit_key),
                getString(R.string.settings_distance_unit_default));

        String currencyValue = preferences.getString(
                getString(R.string.settings_currency_key),
                getString(R.string.settings_currency_default));

        // Guards against a null string coming back from getString.
        if (currencyValue == null) currencyValue = getString(R.string.settings_currency_default);

        Locale locale = currencyValue.equals(getString(R.string.settings_currency_auto_value)) ?
                Locale.getDefault() :
                new Locale(currencyValue.substring(0,2), currencyValue.substring(3));

        currencyFormat = NumberFormat.getCurrencyInstance(locale);
        currencyFractionDigits = currencyFormat.getMaximumFractionDigits();
    }

    /**
     * A delete that affects no rows shows an error and keeps the screen open. On success, a toast
     * is shown and the screen finishes.
     */
    private void deletePeriod() {
        if (periodUri != null) {
            if ((getContentResolver().delete(periodUri, null, null)) == 0) {
                Toast.makeText(this, R.string.main_toast_error_deleting_data, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.period_toast_period_deleted, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Loader 1 queries every column of the period's trips, newest start time first; both passes in
     * onLoadFinished depend on that order. Loader 2 queries four period columns, which
     * onLoadFinished reads by position, so the order of this projection must match indices 0 to 3
     * there.
     */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, @Nullable Bundle args) {
        CursorLoader loader;

        switch (loaderId) {
            case 1:
                String selection = "period_id=?";
                String[] selectionArgs = {String.valueOf(ContentUris.parseId(periodUri))};

                loader = new CursorLoader(this,
                        TripEntry.tripUri,
                        null,
                        selection,
                        selectionArgs,
                        "trip_start_time DESC");
                break;
            case 2:
                String[] projection = {
                        "period_initial_time",
                        "period_fuel_consumption",
                        "period_fuel_cost",
                        "period_note"};

                loader = new CursorLoader(this,
                        periodUri,
                        projection,
                        null,
                        null,
                        null);
                break;
            // Any other id gets a loader with no query.
            default:
                loader = new CursorLoader(this);
        }
        return loader;
    }

    /**
     * Only the trip loader feeds the adapter, so only the adapter's cursor is released.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        tripAdapter.swapCursor(null);
    }

    /**
     * For the trips it builds the graph, the category chips, the header totals and the map, and
     * hands the filtered cursor to the list. For the period row it sets the title, fuel settings
     * and note.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor rawCursor) {
        switch (loader.getId()) {
            case 1:
                if (rawCursor == null) return;
                // The raw cursor, with every trip, feeds the graph and the chips. The wrapper,
                // without the hidden categories, feeds the totals, the map and the list.
                CategoryFilteredCursor cursor = new CategoryFilteredCursor(rawCursor, hiddenCategories);

                // These indices come from the raw cursor and are also used on the wrapper, so the
                // wrapper must expose the same columns in the same order.
                int idIndex = rawCursor.getColumnIndex("_id");
                int categoryNameIndex = rawCursor.getColumnIndex("trip_category_name");
                int startIndex = rawCursor.getColumnIndex("trip_start_time");
                int fuelIndex = rawCursor.getColumnIndex("trip_to_fuel");
                int earningsIndex = rawCursor.getColumnIndex("trip_earnings");
                int cashIndex = rawCursor.getColumnIndex("trip_cash");
                int timeOnHoldIndex = rawCursor.getColumnIndex("trip_on_hold_time");
                int distOnHoldIndex = rawCursor.getColumnIndex("trip_on_hold_dist");
                int timeOnBoardIndex = rawCursor.getColumnIndex("trip_on_trip_time");
                int distOnBoardIndex = rawCursor.getColumnIndex("trip_on_trip_dist");
                int modeIndex = rawCursor.getColumnIndex("trip_mode");
                int tripNumberIndex = rawCursor.getColumnIndex("trip_number");

                // Variables, shared by the graphic data and the period totals below
                List<String> categories = new ArrayList<>();
                List<RideSnapshot> rideSnapshots = new ArrayList<>();
                long onHoldTime = 0, onTripTime = 0;
                float onHoldFuelCosts = 0f, earnings = 0f, cash = 0f, onHoldDist = 0f, onTripDist = 0f;

                // Rows arrive newest first. Categories collects each distinct non-empty name in
                // first-seen order, and the chips are built from it.
                while (rawCursor.moveToNext()) {

                    String category = rawCursor.getString(categoryNameIndex);

                    if (!categories.contains(category) && !category.isEmpty()) {
                        categories.add(category);
                    }

                    // Data to draw the period graphic
                    long date = rawCursor.getLong(startIndex);
                    int mode = rawCursor.getInt(modeIndex);
                    float fuelAmount = rawCursor.getFloat(fuelIndex);
                    // These shared variables hold only the current row here; the totals pass
                    // resets them from the last row before it sums.
                    cash = rawCursor.getFloat(cashIndex);
                    // Distances are stored as integer hundredths, so 1234 becomes 12.34.
                    onHoldDist = 0.01F * rawCursor.getInt(distOnHoldIndex);
                    onTripDist = 0.01F * rawCursor.getInt(distOnBoardIndex);
                    onHoldTime = rawCursor.getLong(timeOnHoldIndex);
                    onTripTime = mode == 3 ? 0 : rawCursor.getLong(timeOnBoardIndex);
                    if (showFuel) {
                        // The on-hold share of the fuel cost follows the share of distance: a cost
                        // of 6 with 2 on hold and 10 on trip gives 6*2/12 = 1.0, rounded to the
                        // currency's decimals.
                        onHoldFuelCosts = NumberUtils.roundToDecimals(fuelAmount * onHoldDist / (onHoldDist + onTripDist), currencyFractionDigits);
                    }
                    // With fuel hidden, the fuel cost is added back, so the earnings shown are
                    // before fuel.
                    earnings = rawCursor.getFloat(earningsIndex) + (showFuel ? 0 : fuelAmount);

                    float totalValue, tripValue, onHoldValue;

                    // if ignore/show category
                    int color;
                    // Hidden trips still get snapshots with zero values, so their time span stays
                    // on the graph.
                    if (!hiddenCategories.contains(category)) {
                        switch (valueToView) {
                            case 0:
                                // The fuel share is moved from the trip part to the on-hold part;
                                // the total still equals earnings.
                                onHoldValue = -onHoldFuelCosts;
                                tripValue = earnings + onHoldFuelCosts;
                                totalValue = onHoldValue + tripValue;
                                color = ContextCompat.getColor(this, R.color.earningColor);
                                break;
                            case 1:
                                totalValue = onHoldDist + onTripDist;
                                color = ContextCompat.getColor(this, R.color.distanceColor);
                                onHoldValue = onHoldDist;
                                tripValue = onTripDist;
                                break;
                            case 2:
                                onHoldValue = onHoldTime;
                                tripValue = onTripTime;
                                totalValue = onHoldValue + tripValue;
                                color = ContextCompat.getColor(this, R.color.durationColor);
                                break;
                            case 3:
                                // Only a mode 0 row counts as one trip.
                                tripValue = mode == 0 ? 1f : 0f;
                                totalValue = tripValue;
                                color = ContextCompat.getColor(this, R.color.tripsColor);
                                onHoldValue = 0;
                                break;
                            case 4: {
                                // Each part is divided by its own distance, and a zero distance
                                // gives 0 instead of dividing.
                                onHoldValue = onHoldDist != 0 ? -onHoldFuelCosts / onHoldDist : 0;
                                tripValue = onTripDist != 0 ? (earnings + onHoldFuelCosts) / onTripDist : 0;
                                float totalDist = onHoldDist + onTripDist;
                                totalValue = totalDist != 0 ? earnings / totalDist : 0;
                                color = ContextCompat.getColor(this, R.color.distanceColor);
                                break;
                            }
                            case 5: {
                                // Multiplying seconds by 0.0025/9 (that is, 1/3600) gives hours:
                                // 30 earned over 5400 s is 30/1.5 = 20 per hour.
                                onHoldValue = onHoldTime != 0 ? -onHoldFuelCosts / (onHoldTime * 0.0025F / 9) : 0;
                                tripValue = onTripTime != 0 ? (earnings + onHoldFuelCosts) / (onTripTime * 0.0025F / 9) : 0;
                                long totalTime = onHoldTime + onTripTime;
                                totalValue = totalTime != 0 ? earnings / (totalTime * 0.0025F / 9) : 0;
                                color = ContextCompat.getColor(this, R.color.durationColor);
                                break;
                            }
                            case 6:
                                onHoldValue = -onHoldFuelCosts;
                                tripValue = earnings + onHoldFuelCosts;
                                color = ContextCompat.getColor(this, R.color.tripsColor);
                                totalValue = onHoldValue + tripValue;
                                break;
                            case 7:
                                totalValue = cash;
                                color = ContextCompat.getColor(this, R.color.averageColor);
                                tripValue = cash;
                                onHoldValue = 0;
                                break;
                            default:
                                totalValue = 0;
                                tripValue = 0;
                                color = 0;
                                onHoldValue = 0;
                        }
                    } else {
                        totalValue = 0;
                        tripValue = 0;
                        color = 0;
                        onHoldValue = 0;
                    }

                    // In split mode each trip gives two snapshots: an on-hold part starting at the
                    // trip start, and a trip part starting onHoldTime seconds later (times 1000
                    // for milliseconds). Modes other than 0 and 3 put their trip part in the
                    // on-hold window.
                    if (splitValue) {
                        if (mode == 0) {
                            rideSnapshots.add(new RideSnapshot(date + onHoldTime * 1000L, rawCursor.getLong(timeOnBoardIndex),
                                    tripValue, color, false, false, rawCursor.getInt(tripNumberIndex)));
                        } else if (mode == 3) {
                            rideSnapshots.add(new RideSnapshot(date + onHoldTime * 1000L, rawCursor.getLong(timeOnBoardIndex),
                                    tripValue, color, false, true, 0));
                        } else {
                            rideSnapshots.add(new RideSnapshot(date, onHoldTime, tripValue, color, false, false, 0));
                        }
                        rideSnapshots.add(new RideSnapshot(date, onHoldTime, onHoldValue,
                                ContextCompat.getColor(this, R.color.onHoldColor), true, false, 0));
                    } else {
                        // Outside split mode, a mode 3 row adds an extra snapshot for its on-board
                        // span. Every row then adds one snapshot spanning on-hold plus on-trip
                        // time, which is only the on-hold time for mode 3.
                        if (mode == 3) {
                            rideSnapshots.add(new RideSnapshot(date + onHoldTime * 1000L, rawCursor.getLong(timeOnBoardIndex),
                                    totalValue, color, false, true, 0));
                        }
                        rideSnapshots.add(new RideSnapshot(date, onHoldTime + onTripTime, totalValue, color, true, false,
                                mode == 0 ? rawCursor.getInt(tripNumberIndex) : 0));
                    }
                }

                // Rewinds the raw cursor after the full walk so later reads start from the
                // beginning.
                rawCursor.moveToPosition(-1);

                ViewGroup categoriesGroup = headerView.findViewById(R.id.header_category_line);
                // The chips are rebuilt on every load, so a category stays visible as a chip even
                // while hidden.
                categoriesGroup.removeAllViews();
                for (String category : categories) {
                    ViewGroup categoryItem = (ViewGroup) getLayoutInflater().inflate(R.layout.category_item, categoriesGroup, false);
                    ((TextView) categoryItem.getChildAt(0)).setText(category);
                    categoryItem.setTag(category);

                    // if category is ignored set alpha to 0.4
                    if (hiddenCategories.contains(category))
                        categoryItem.setAlpha(0.4F);
                    else
                        categoryItem.setAlpha(1);

                    categoryItem.setOnClickListener(this::toggleCategory);
                    categoriesGroup.addView(categoryItem);
                }

                // Snapshots were built newest first, following the query order.
                Collections.reverse(rideSnapshots); // To be in ascending date order
                PeriodGraphic periodGraphic = periodGraphicGroup.findViewById(R.id.period_graphic);
                periodGraphic.setData(rideSnapshots);

                // Period totals
                int realTrips;

                // The totals pass walks the filtered cursor from its last row, the oldest trip,
                // back to the first, so tripIds ends in ascending start time. moveToLast fails
                // only when no trip is left after filtering.
                if (cursor.moveToLast()) {
                    tripIds = new ArrayList<>(cursor.getCount());
                    tripIds.add(cursor.getLong(idIndex));
                    int mode = cursor.getInt(modeIndex);
                    float totalFuelPrice = cursor.getFloat(fuelIndex);
                    cash = cursor.getFloat(cashIndex);
                    onHoldDist = 0.01F * cursor.getInt(distOnHoldIndex);
                    onTripDist = 0.01F * cursor.getInt(distOnBoardIndex);
                    onHoldTime = cursor.getLong(timeOnHoldIndex);
                    onTripTime = mode == 3 ? 0 : cursor.getLong(timeOnBoardIndex);
                    if (showFuel) {
                        onHoldFuelCosts = NumberUtils.roundToDecimals(totalFuelPrice * onHoldDist / (onHoldDist + onTripDist), currencyFractionDigits);
                    }
                    float totalEarnings = cursor.getFloat(earningsIndex);
                    // tripEarnings is the oldest trip's earnings before fuel when fuel is hidden;
                    // it seeds the extremes, while totalEarnings keeps the raw value for storing.
                    float tripEarnings = (showFuel ? 0 : totalFuelPrice) + totalEarnings;

                    // Only mode 0 trips count in realTrips. The minimum and maximum are seeded
                    // from this row only when it has mode 0 or 2, else from the extremes, so the
                    // first such row below sets them. No distance or time gives a rate of 0.
                    realTrips = mode == 0 ? 1 : 0;
                    if (mode == 0 || mode == 2) {
                        // Example seed: earnings 20 over 0 + 10 distance gives 2 per distance;
                        // over 0 + 1800 s gives 20/0.5 = 40 per hour; and 20 per trip.
                        maxValues[0] = minValues[0] = onHoldDist + onTripDist == 0 ? 0 : tripEarnings / (onHoldDist + onTripDist);
                        maxValues[1] = minValues[1] = onHoldTime + onTripTime == 0 ? 0 : tripEarnings / ((onHoldTime + onTripTime) * 0.0025f / 9);
                        maxValues[2] = minValues[2] = tripEarnings;
                    } else {
                        Arrays.fill(maxValues, Float.NEGATIVE_INFINITY);
                        Arrays.fill(minValues, Float.POSITIVE_INFINITY);
                    }

                    while (cursor.moveToPrevious()) {
                        tripIds.add(cursor.getLong(idIndex));
                        int tripMode = cursor.getInt(modeIndex);
                        float fuelPrice = cursor.getFloat(fuelIndex);
                        float tripCash = cursor.getFloat(cashIndex);
                        float tripOnHoldDist = 0.01F * cursor.getInt(distOnHoldIndex);
                        float tripOnTripDist = 0.01F * cursor.getInt(distOnBoardIndex);
                        long tripOnHoldTime = cursor.getLong(timeOnHoldIndex);
                        long tripOnTripTime = tripMode == 3 ? 0 : cursor.getLong(timeOnBoardIndex);
                        float fuelCosts = showFuel ? NumberUtils.roundToDecimals(fuelPrice * tripOnHoldDist / (tripOnHoldDist + tripOnTripDist), currencyFractionDigits) : 0f;
                        float rawTripEarnings = cursor.getFloat(earningsIndex);
                        float earningsWithFuel = (showFuel ? 0 : fuelPrice) + rawTripEarnings;

                        // Modes 1 and 3 skip the extremes and the trip count but still add to
                        // every total below.
                        if (tripMode != 1 && tripMode != 3) {
                            float earningPerDist = tripOnHoldDist + tripOnTripDist == 0 ? 0 : earningsWithFuel / (tripOnHoldDist + tripOnTripDist);
                            float earningPerHour = tripOnHoldTime + tripOnTripTime == 0 ? 0 : earningsWithFuel / ((tripOnHoldTime + tripOnTripTime) * 0.0025f / 9);
                            maxValues[0] = Math.max(maxValues[0], earningPerDist);
                            minValues[0] = Math.min(minValues[0], earningPerDist);
                            maxValues[1] = Math.max(maxValues[1], earningPerHour);
                            minValues[1] = Math.min(minValues[1], earningPerHour);
                            maxValues[2] = Math.max(maxValues[2], earningsWithFuel);
                            minValues[2] = Math.min(minValues[2], earningsWithFuel);
                            if (tripMode == 0) {
                                realTrips++;
                            }
                        }
                        onHoldDist += tripOnHoldDist;
                        onTripDist += tripOnTripDist;
                        onHoldTime += tripOnHoldTime;
                        onTripTime += tripOnTripTime;
                        totalEarnings += rawTripEarnings;
                        totalFuelPrice += fuelPrice;
                        cash += tripCash;
                        onHoldFuelCosts += fuelCosts;
                    }

                    // Same rule as for a single trip: fuel costs are added back when fuel is
                    // hidden.
                    earnings = totalEarnings + (showFuel ? 0 : totalFuelPrice);

                    float totalDistance = onHoldDist + onTripDist;
                    averages[0] = totalDistance == 0 ? 0 : earnings / totalDistance;
                    long totalTime = onHoldTime + onTripTime;
                    // With 90 earned over 10800 s, 10800*0.0025/9 = 3 hours gives 30 per hour.
                    averages[1] = totalTime == 0 ? 0 : earnings / (totalTime * 0.0025f / 9);
                    // The per-trip average divides by realTrips, so only mode 0 trips count even
                    // though all filtered trips add their earnings.
                    averages[2] = realTrips == 0 ? 0 : earnings / realTrips;

                    // Totals are written back only when no rows were filtered out. Distance goes
                    // back to integer hundredths (12.34 becomes 1234), and duration is the summed
                    // seconds.
                    if (rawCursor.getCount() == cursor.getCount()) { // If it's not filtering by category (in this case we are in all categories selected)
                        ContentValues values = new ContentValues();
                        values.put("period_earnings", totalEarnings);
                        values.put("period_to_fuel", totalFuelPrice);
                        values.put("period_cash", cash);
                        values.put("period_duration", totalTime);
                        values.put("period_distance", Math.round(totalDistance * 100));
                        values.put("period_number_of_trips", realTrips);
                        getContentResolver().update(periodUri, values, null, null);
                    }
                } else {
                    // With every trip hidden, nothing of the graph loop's last trip is shown.
                    realTrips = 0;
                    onHoldTime = onTripTime = 0;
                    onHoldFuelCosts = earnings = cash = onHoldDist = onTripDist = 0f;
                    averages[0] = averages[1] = averages[2] = 0;
                }

                // Earning Texts
                NumberFormat distFormat = NumberFormat.getInstance();
                distFormat.setMaximumFractionDigits(2);

                TextView moneyTextView = headerView.findViewById(R.id.earnings_textview);
                TextView distanceTextView = headerView.findViewById(R.id.distance_label);
                TextView timeTextView = headerView.findViewById(R.id.time_textview);
                TextView tripsTextView = headerView.findViewById(R.id.trips_textview);
                TextView earningPerDistTextView = headerView.findViewById(R.id.earning_per_dist_textview);
                TextView earningPerHourTextView = headerView.findViewById(R.id.earning_per_hour_textview);
                TextView earningPerTripTextView = headerView.findViewById(R.id.earning_per_trip_textview);

                View cashGroup = headerView.findViewById(R.id.cash_collected_group);
                TextView cashCollectedTextView = cashGroup.findViewById(R.id.cash_textview);

                // Each split text reads "on hold | on trip", with three color spans split at the
                // first "|": the on-hold part, the bar itself, and the trip part.
                if (splitValue) {
                    // The money line moves the fuel share from the trip side to the on-hold side,
                    // like the graph's case 0.
                    String text = formatValue(-onHoldFuelCosts) + " | " + formatValue(earnings + onHoldFuelCosts);
                    SpannableString spannableString = new SpannableString(text);

                    int index = text.indexOf("|");
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.onHoldColor)),
                            0, index, 0);
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.dividerColor)),
                            index, index+1, 0);
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.primaryNegativeTextColor)),
                            index+1, text.length(), 0);
                    moneyTextView.setText(spannableString, TextView.BufferType.SPANNABLE);

                    text = formatWithUnit(onHoldDist, distFormat) + " | " +
                            formatWithUnit(onTripDist, distFormat);
                    spannableString = new SpannableString(text);

                    index = text.indexOf("|");
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.onHoldColor)),
                            0, index, 0);
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.dividerColor)),
                            index, index+1, 0);
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.primaryNegativeTextColor)),
                            index+1, text.length(), 0);
                    distanceTextView.setText(spannableString, TextView.BufferType.SPANNABLE);

                    // formatElapsedTime takes seconds, such as 3725 shown as 1:02:05.
                    text = DateUtils.formatElapsedTime(onHoldTime) + " | " +
                            DateUtils.formatElapsedTime(onTripTime);
                    spannableString = new SpannableString(text);

                    index = text.indexOf("|");
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.onHoldColor)),
                            0, index, 0);
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.dividerColor)),
                            index, index+1, 0);
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.primaryNegativeTextColor)),
                            index+1, text.length(), 0);
                    timeTextView.setText(spannableString, TextView.BufferType.SPANNABLE);
                } else {
                    moneyTextView.setText(formatValue(earnings));
                    distanceTextView.setText(formatWithUnit(onHoldDist + onTripDist, distFormat));
                    timeTextView.setText(DateUtils.formatElapsedTime(onHoldTime + onTripTime));
                }

                tripsTextView.setText(String.valueOf(realTrips));

                // The averages are shown the same way in both modes, since they are never split.
                earningPerDistTextView.setText(formatValue(averages[0]));
                earningPerHourTextView.setText(formatValue(averages[1]));
                earningPerTripTextView.setText(formatValue(averages[2]));

                // The cash line is hidden when the total cash is zero or negative.
                if (cash > 0) {
                    cashCollectedTextView.setText(currencyFormat.format(cash));
                    cashGroup.setVisibility(View.VISIBLE);
                } else {
                    cashGroup.setVisibility(View.GONE);
                }

                // The map uses the filtered cursor, so hidden categories get no markers.
                if (showMap) {
                    loadStaticMap(cursor);
                } else {
                    mapGroup.setVisibility(View.GONE);
                }

                // The adapter gets the cursor only after loadStaticMap has walked it.
                tripAdapter.swapCursor(cursor);
                break;
            case 2:
                // Columns are read by position in the order of the loader 2 projection: initial
                // time, fuel consumption, fuel cost, note.
                if (rawCursor.moveToFirst()) {
                    long date = rawCursor.getLong(0);
                    lastFuelConsumption = rawCursor.getFloat(1);
                    lastFuelPrice = rawCursor.getFloat(2);
                    note = rawCursor.getString(3);

                    // The title shows the period's start as day and short month in the device
                    // locale.
                    setTitle(getString(R.string.period_title_trips_in,
                            new SimpleDateFormat("d MMM", Locale.getDefault()).format(new Date(date))));

                    // An empty or null note leaves the note group's visibility as it was.
                    if (note != null && !note.isEmpty()) {
                        noteGroup.setVisibility(View.VISIBLE);
                        ((TextView) noteGroup.findViewById(R.id.period_header_note_textview)).setText(note);

                    }
                }
                break;
        }
    }

    /**
     * Finds the index of the tapped tile in topInfoIds; a view that is not among them returns
     * after the old tile's highlight is cleared. Tapping the tile already chosen flips splitValue
     * and refreshes the menu so the split check mark follows. The choice is saved, and the trips
     * are reloaded so the graph and header use the new value.
     */
    public void changeValueToView(View view) {
        View oldView = headerView.findViewById(topInfoIds[valueToView]);
        oldView.setBackgroundResource(0);

        int newValue = 0;
        while (true) {
            if (newValue >= topInfoIds.length) {
                return;
            }
            if (topInfoIds[newValue] == view.getId()) {
                break;
            }
            newValue++;
        }

        View newView = headerView.findViewById(topInfoIds[newValue]);
        newView.setBackgroundColor(ContextCompat.getColor(this, R.color.topInfoLineAccent));

        valueToView = newValue;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("value_to_view", newValue);

        if (newView == oldView) {
            splitValue = !splitValue;
            editor.putBoolean("split_value", splitValue);
            invalidateOptionsMenu();
        }

        editor.apply();
        // The restarted loader rebuilds the graph and header, and the adapter is told to redraw
        // its rows.
        LoaderManager.getInstance(this).restartLoader(1, null, PeriodActivity.this);
        tripAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // loadPreferences runs first because distanceUnit is needed by the per-distance label set
        // further down.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_period);
        loadPreferences();

        // The view flags live in their own "last_values" file, apart from the default preferences
        // read by loadPreferences.
        prefs = getSharedPreferences("last_values", Context.MODE_PRIVATE);
        showFuel = prefs.getBoolean("show_fuel", true);
        showGraphs = prefs.getBoolean("show_graphs", true);
        showMap = prefs.getBoolean("show_map", true);

        ListView tripListView = findViewById(R.id.trip_list);
        // The header is inflated against the list so its layout parameters fit, but it is added
        // only later, with addHeaderView.
        headerView = getLayoutInflater().inflate(R.layout.list_header_period, tripListView, false);

        // top info
        valueToView = prefs.getInt("value_to_view", 5);
        splitValue = prefs.getBoolean("split_value", false);
        headerView.findViewById(topInfoIds[valueToView])
                .setBackgroundColor(ContextCompat.getColor(this, R.color.topInfoLineAccent));

        periodGraphicGroup = findViewById(R.id.period_graphic_group);
        mapGroup = headerView.findViewById(R.id.header_map_group);

        mapGroup.getChildAt(1).setOnClickListener(this::onMapClick);

        setupNoteViews();

        // Added as non-selectable, so taps on the header never reach onTripClick.
        tripListView.addHeaderView(headerView, null, false);
        TextView earningPerDistTextView = headerView.findViewById(R.id.earning_per_dist_label);
        earningPerDistTextView.setText(getString(R.string.main_earnings_per_dist, distanceUnit));

        Intent intent = getIntent();
        // periodUri must be set before the loaders start, because onCreateLoader builds both
        // queries from it.
        periodUri = intent.getData();

        LoaderManager loaderManager = LoaderManager.getInstance(this);
        // Both loaders deliver to onLoadFinished; tripAdapter must exist before a trip cursor
        // arrives there.
        loaderManager.initLoader(2, null, this);
        loaderManager.initLoader(1, null, this);

        tripAdapter = new TripListAdapter(this, null);
        tripListView.setAdapter(tripAdapter);
        tripListView.setOnItemClickListener(this::onTripClick);

        // Lets the launching screen open the goal screen straight away on top of this one.
        if (getIntent().getBooleanExtra("show_goal", false)) {
            openGoal();
        }
    }

    /* OPTIONS MENU ================================================================== */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_period, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each toggle flips the item's current check state, stores it in "last_values" and updates
        // the item. Split and fuel need a reload of the trips. Graph only changes visibility. Map
        // reloads only when the image has no usable height yet. action_config falls through to the
        // superclass after starting settings.
        switch (item.getItemId()) {
            case R.id.action_split:
                splitValue = !item.isChecked();
                prefs.edit().putBoolean("split_value", splitValue).apply();
                item.setChecked(splitValue);
                LoaderManager.getInstance(this).restartLoader(1, null, this);
                return true;
            case R.id.action_fuel:
                showFuel = !item.isChecked();
                prefs.edit().putBoolean("show_fuel", showFuel).apply();
                item.setChecked(showFuel);
                item.setIcon(ContextCompat.getDrawable(this, showFuel ? R.drawable.ic_fuel_on : R.drawable.ic_fuel_off));
                LoaderManager.getInstance(this).restartLoader(1, null, this);
                return true;
            case R.id.action_graph:
                showGraphs = !item.isChecked();
                prefs.edit().putBoolean("show_graphs", showGraphs).apply();
                item.setChecked(showGraphs);
                if (showGraphs) {
                    item.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_graph_on));
                    periodGraphicGroup.setVisibility(View.VISIBLE);
                } else {
                    item.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_graph_off));
                    periodGraphicGroup.setVisibility(View.GONE);
                }
                return true;
            case R.id.action_map:
                showMap = !item.isChecked();
                prefs.edit().putBoolean("show_map", showMap).apply();
                item.setChecked(showMap);
                if (showMap) {
                    // An image view taller than 10 px is taken as already loaded, so showing the
                    // group is enough; otherwise a reload runs loadStaticMap.
                    if (mapGroup.getChildAt(0).getHeight() > 10) {
                        mapGroup.setVisibility(View.VISIBLE);
                    } else {
                        LoaderManager.getInstance(this).restartLoader(1, null, this);
                    }
                } else {
                    mapGroup.setVisibility(View.GONE);
                }
                return true;
            case R.id.action_goal:
                openGoal();
                return true;
            case R.id.action_note:
                editNote();
                return true;
            case R.id.action_delete:
                confirmDeletePeriod();
                return true;
            case R.id.action_config:
                openSettings();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Syncs every check state and icon to the current fields each time the menu is prepared,
        // including after invalidateOptionsMenu.
        MenuItem fuel = menu.findItem(R.id.action_fuel);
        fuel.setChecked(showFuel);
        fuel.setIcon(ContextCompat.getDrawable(this, showFuel ? R.drawable.ic_fuel_on : R.drawable.ic_fuel_off));

        MenuItem graph = menu.findItem(R.id.action_graph);
        graph.setChecked(showGraphs);
        if (showGraphs) {
            graph.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_graph_on));
            // Graph visibility is also applied here, so the stored setting takes effect on first
            // display.
            periodGraphicGroup.setVisibility(View.VISIBLE);
        } else {
            graph.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_graph_off));
            periodGraphicGroup.setVisibility(View.GONE);
        }

        menu.findItem(R.id.action_map).setChecked(showMap);

        menu.findItem(R.id.action_split).setChecked(splitValue);

        // Settings are hidden while the location service is running.
        menu.findItem(R.id.action_config).setVisible(!isLocationServiceRunning());

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Picks up a show_fuel value stored while this screen was paused and, if it differs,
        // redraws the menu and reloads the trips.
        boolean fuelValue = prefs.getBoolean("show_fuel", true);
        if (showFuel != fuelValue) {
            showFuel = fuelValue;
            invalidateOptionsMenu();
            LoaderManager.getInstance(this).restartLoader(1, null, this);
        }
    }

    /* OTHER ========================================================================== */

    public String formatValue(float value) {
        float abs = Math.abs(value);
        return value >= 0 ? currencyFormat.format(abs) : "-" + currencyFormat.format(abs);
    }
}
