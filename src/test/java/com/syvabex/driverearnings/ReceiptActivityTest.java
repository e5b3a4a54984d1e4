/*
 * Opens ReceiptActivity in Robolectric on a trip inserted through the content resolver with
 * TripActivityTest's helpers. It waits for the receipt to fill in, then checks the receipt's text
 * lines, the PNG it shares, and the address lookup that runs through FetchAddressIntentService. A
 * Geocoder shadow answers every point with one fixed street, so the lookup has a known result.
 */
package com.syvabex.driverearnings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.syvabex.driverearnings.data.Contract.CategoryEntry;
import com.syvabex.driverearnings.data.Contract.PeriodEntry;
import com.syvabex.driverearnings.data.Contract.TripEntry;
import com.syvabex.driverearnings.utils.AddressLookup;
import com.syvabex.driverearnings.utils.FetchAddressIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Applies the Geocoder shadow to every test here, so any Geocoder.getFromLocation call the app
 * makes returns the one-street list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReceiptActivityTest.OneAddressGeocoder.class)
public class ReceiptActivityTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** A geocoder that knows one street for every point. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        /**
         * Replaces the framework method: the coordinates and maxResults are ignored, and the
         * result is always a one-element list.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Main St");
            return Collections.singletonList(address);
        }
    }

    /**
     * Inserts a category with a booking fee of 2 and a period, then a trip in that period with the
     * given mode, fare and adjustment. Every such trip has surge value 15, which the receipt shows
     * as 1.5x, and a toll of 1. Returns the receipt opened on the trip's URI once its total has
     * text.
     */
    private ReceiptActivity receiptOf(int mode, float fare, float adjust) {
        long periodId = TripActivityTest.categoryAndPeriod(resolver, CategoryEntry.categoryBookingFee, 2f);
        long trip = TripActivityTest.trip(resolver, periodId, 1, mode, TripEntry.tripCategoryName, "X",
                TripEntry.tripFare, fare, TripEntry.tripSurgeRate, 15, TripEntry.tripToll, 1, TripEntry.tripAdjust, adjust,
                TripEntry.tripOnTripDistance, 500, TripEntry.tripOnTripTime, 600, TripEntry.tripStartTime, 0,
                TripEntry.tripOnHoldTime, 0);
        Intent intent = new Intent().setData(ContentUris.withAppendedId(TripEntry.tripUri, trip));
        ReceiptActivity activity = Robolectric.buildActivity(ReceiptActivity.class, intent).setup().get();
        // Polls until the total is non-empty, because the receipt fills in after setup returns and
        // earlier reads could see empty fields.
        TripActivityTest.idleUntil(() -> text(activity, R.id.receipt_total_value).length() > 0);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * In the groups used here, index 0 holds the label and the odd indexes hold the amounts.
     */
    private static String line(Activity activity, int group, int child) {
        return ((TextView) ((ViewGroup) activity.findViewById(group)).getChildAt(child)).getText().toString();
    }

    @Test
    public void fareLinesBreakTheSurgedFareDownAndAddFeesTollAndAdjustment() {
        ReceiptActivity activity = receiptOf(0, 10f, -0.5f);
        // 10 at 1.5x = 15, plus booking fee 2, toll 1, adjustment -0.5.
        assertEquals("$17.50", text(activity, R.id.receipt_price_value));
        assertEquals("(1.5x)", text(activity, R.id.receipt_surge_value));
        // The three amounts of the breakdown, 3 + 9 + 4.50, add up to the 16.50 rate-card fare
        // that the discount below is measured against.
        assertEquals("$3.00", line(activity, R.id.receipt_normal_fare_group, 1));
        assertEquals("$9.00", line(activity, R.id.receipt_normal_fare_group, 3));
        assertEquals("$4.50", line(activity, R.id.receipt_normal_fare_group, 5));
        // The rate card gives 16.50 at 1.5x, the fare 15: the difference is a discount.
        assertEquals("Discount", line(activity, R.id.receipt_single_line_fare_group, 0));
        // 16.50 - 15.00 = 1.50, printed with a leading minus.
        assertEquals("- $1.50", line(activity, R.id.receipt_single_line_fare_group, 1));
        // The subtotal is the fare surged: 10 x 1.5.
        assertEquals("$15.00", line(activity, R.id.receipt_subtotal_group, 1));
        assertEquals("$2.00", line(activity, R.id.receipt_booking_fee_group, 1));
        assertEquals("$1.00", line(activity, R.id.receipt_toll_group, 1));
        // A negative adjustment prints as "- " followed by its absolute value.
        assertEquals("- $0.50", line(activity, R.id.receipt_adjust_group, 1));
        assertEquals("$17.50", text(activity, R.id.receipt_total_value));
    }

    @Test
    public void canceledTripShowsOnlyTheFeeAndTheAdjustment() {
        // Mode 2 is handled as a canceled trip: fare 4 and adjustment +1, with the same surge and
        // toll as every trip receiptOf makes.
        ReceiptActivity activity = receiptOf(2, 4f, 1f);
        assertEquals(View.GONE, activity.findViewById(R.id.receipt_normal_fare_group).getVisibility());
        assertEquals("Cancellation fee", line(activity, R.id.receipt_single_line_fare_group, 0));
        // The fee is the plain fare of 4; no surge is applied, and the surge label below stays
        // blank.
        assertEquals("$4.00", line(activity, R.id.receipt_single_line_fare_group, 1));
        // Neither the toll of 1 nor the booking fee of 2 enters this total: 4 + 1 = 5.
        assertEquals(View.GONE, activity.findViewById(R.id.receipt_toll_group).getVisibility());
        assertEquals("+ $1.00", line(activity, R.id.receipt_adjust_group, 1));
        assertEquals("", text(activity, R.id.receipt_surge_value));
        assertEquals("$5.00", text(activity, R.id.receipt_total_value));
    }

    @Test
    public void shareSendsTheReceiptPngThroughTheFileProvider() throws IOException {
        // Fare 5 at 1.5x gives 7.50.
        ReceiptActivity activity = receiptOf(0, 5f, 0f);
        // At the minimum fare the breakdown gives way to one line, surged as well.
        assertEquals("$7.50", line(activity, R.id.receipt_single_line_fare_group, 1));
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // The share action starts a chooser, and the SEND intent it wraps is stored in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/png", share.getType());
        assertEquals("com.syvabex.driverearnings.fileprovider", stream.getAuthority());
        // The image is the receipt at its own size: the PNG header gives its width and height.
        View receipt = activity.findViewById(R.id.receipt);
        try (DataInputStream png = new DataInputStream(new FileInputStream(new File(activity.getFilesDir(), "receipt/receipt.png")))) {
            // A PNG opens with 8 signature bytes, then the IHDR chunk's 4-byte length and 4-byte
            // type. Bytes 16 to 23 therefore hold the width and height as big-endian ints, which
            // is how readInt reads them.
            png.skipBytes(16);
            assertEquals(receipt.getWidth(), png.readInt());
            assertEquals(receipt.getHeight(), png.readInt());
        }
    }

    @Test
    public void addressesComeFromTheGeocoderThroughTheService() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> received = new ArrayList<>();
        // The callback collects each address it receives; returning null satisfies its return
        // type.
        AddressLookup.fetchAddress(activity, new LatLng(48.85, 2.35), address -> {
            received.add(address);
            return null;
        });
        // fetchAddress does not geocode in place: it starts FetchAddressIntentService, whose
        // intent the shadow recorded.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services without running them, so the service is built here
        // from the same intent.
        FetchAddressIntentService service = Robolectric.buildService(FetchAddressIntentService.class, started).create().get();
        service.onStart(started, 1);
        TripActivityTest.idleUntil(() -> !received.isEmpty());
        assertEquals("1 Main St", received.get(0));
    }
}
