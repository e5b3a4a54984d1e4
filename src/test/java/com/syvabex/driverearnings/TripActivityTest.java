/*
 * Drives TripActivity under Robolectric against the app's own content provider. Static helpers
 * insert a category, an ended period and trips, and each test opens the activity on one trip with
 * an intent listing the trips it may step through. Loaders fill the views off the main thread, so
 * every check of loaded text first waits in idleUntil. The first test traces a recalculation and a
 * save into the trip row and the period's totals. The second checks a fare dialog that must leave
 * an unchanged fare alone and a surge dialog that must refuse bad input.
 */
package com.syvabex.driverearnings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syvabex.driverearnings.data.Contract.CategoryEntry;
import com.syvabex.driverearnings.data.Contract.PeriodEntry;
import com.syvabex.driverearnings.data.Contract.TripEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TripActivityTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** Loaders run on a worker thread: idles the main looper until the condition holds. */
    static void idleUntil(BooleanSupplier condition) {
        // Polls for at most five seconds. Each round runs everything queued on the main looper, so
        // loader results posted there reach the views, then sleeps 20 ms to give the worker thread
        // time.
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            SystemClock.sleep(20);
        } while (System.currentTimeMillis() < end);
        // Reached only when the deadline passes with the condition still false, so the test fails
        // instead of hanging.
        throw new AssertionError("condition not met");
    }

    static long trip(ContentResolver resolver, long periodId, int number, int mode, Object... columns) {
        ContentValues values = new ContentValues();
        values.put(TripEntry.periodId, periodId);
        values.put(TripEntry.tripInProgress, 0);
        values.put(TripEntry.tripNumber, number);
        values.put(TripEntry.tripMode, mode);
        // Columns come as name, value pairs, so an odd count throws ArrayIndexOutOfBoundsException
        // on the last name. Every value goes in as its toString text, so 9 and -0.18 reach the
        // provider as strings.
        for (int i = 0; i < columns.length; i += 2) values.put((String) columns[i], columns[i + 1].toString());
        return ContentUris.parseId(resolver.insert(TripEntry.tripUri, values));
    }

    /** Category "X" (base 2, minimum 5, 0.3 a minute, 1.2 a distance unit, plus one fee) and an ended period. */
    static long categoryAndPeriod(ContentResolver resolver, String feeColumn, float fee) {
        ContentValues category = new ContentValues();
        category.put(CategoryEntry.categoryName, "X");
        category.put(CategoryEntry.categoryBaseFare, 2f);
        category.put(CategoryEntry.categoryMinFare, 5f);
        category.put(CategoryEntry.categoryPerMinute, 0.3f);
        category.put(CategoryEntry.categoryPerDistance, 1.2f);
        // The fee goes into whichever column the caller names, so one helper can set any of the
        // category's fee columns.
        category.put(feeColumn, fee);
        resolver.insert(CategoryEntry.categoryUri, category);
        ContentValues period = new ContentValues();
        // Only the period id is returned. Trips link to the category through tripCategoryName "X".
        period.put(PeriodEntry.periodInProgress, 0);
        return ContentUris.parseId(resolver.insert(PeriodEntry.periodUri, period));
    }

    @Test
    public void saveWritesTheTripRecomputesThePeriodAndStepsToTheNextTrip() {
        // The fee 25 is a percentage of the fare, as the saved share to Uber shows: 11 × 0.25 =
        // 2.75.
        long periodId = categoryAndPeriod(resolver, CategoryEntry.categoryUberFee, 25f);
        Uri periodUri = ContentUris.withAppendedId(PeriodEntry.periodUri, periodId);
        // Times are seconds, so 600 is the 10 minutes in the fare check. Distances are hundredths
        // of the fare's unit, so 500 gives its 5 units.
        long first = trip(resolver, periodId, 1, 0, TripEntry.tripCategoryName, "X", TripEntry.tripFare, 9,
                TripEntry.tripOnHoldTime, 120, TripEntry.tripOnTripTime, 600, TripEntry.tripOnHoldDistance, 100,
                TripEntry.tripOnTripDistance, 500, TripEntry.tripCash, 3);
        // A pause: its on-trip time stays out of the period's duration, its distance counts.
        long pause = trip(resolver, periodId, 0, 3, TripEntry.tripOnHoldTime, 300, TripEntry.tripOnTripTime, 200,
                TripEntry.tripOnHoldDistance, 50, TripEntry.tripOnTripDistance, 70, TripEntry.tripEarnings, -0.18,
                TripEntry.tripToFuel, 0.18);

        // trip_ids orders the trips that next and previous step through. The fuel extras are the
        // consumption and price used when fuel cost is recomputed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripActivity.class)
                .setData(ContentUris.withAppendedId(TripEntry.tripUri, first))
                .putExtra("last_fuel_consumption", 10f).putExtra("last_fuel_price", 1.5f)
                .putExtra("trip_ids", new long[]{first, pause});
        TripActivity activity = Robolectric.buildActivity(TripActivity.class, intent).setup().get();
        TextView fare = activity.findViewById(R.id.trip_earnings_textview);
        idleUntil(() -> fare.getText().length() > 0);
        // Before recalculation the field shows the stored fare of 9.
        assertEquals("$9.00", fare.getText().toString());

        // The fare goes back to the category's rate card: 2 + 0.3 × 10 min + 1.2 × 5 = 11.
        activity.findViewById(R.id.trip_recalculate_imageview).performClick();
        // A leading asterisk in the title marks the trip as changed but not yet saved.
        assertEquals("* Trip 1", activity.getTitle().toString());
        // The checks below run straight after the click with no idling, so the save and the
        // period's recomputation must be done by then.
        shadowOf(activity).clickMenuItem(R.id.action_save);

        try (Cursor saved = resolver.query(ContentUris.withAppendedId(TripEntry.tripUri, first), null, null, null, null)) {
            assertTrue(saved.moveToFirst());
            assertEquals(11f, saved.getFloat(saved.getColumnIndex(TripEntry.tripFare)), 0.001f);
            assertEquals(2.75f, saved.getFloat(saved.getColumnIndex(TripEntry.tripToUber)), 0.001f);
            // 6 units of distance at 1.5 per 10 units of fuel.
            assertEquals(0.9f, saved.getFloat(saved.getColumnIndex(TripEntry.tripToFuel)), 0.001f);
            // 11 − 2.75 − 0.9 = 7.35: the fare less the Uber share and fuel.
            assertEquals(7.35f, saved.getFloat(saved.getColumnIndex(TripEntry.tripEarnings)), 0.001f);
        }
        try (Cursor totals = resolver.query(periodUri, null, null, null, null)) {
            assertTrue(totals.moveToFirst());
            // The trip's 7.35 plus the pause's −0.18; fuel is 0.9 + 0.18.
            assertEquals(7.17f, totals.getFloat(totals.getColumnIndex(PeriodEntry.periodEarnings)), 0.001f);
            assertEquals(1.08f, totals.getFloat(totals.getColumnIndex(PeriodEntry.periodToFuel)), 0.001f);
            assertEquals(3f, totals.getFloat(totals.getColumnIndex(PeriodEntry.periodCash)), 0.001f);
            // The trip's 120 + 600 plus only the pause's 300 on hold; its 200 on-trip seconds stay
            // out.
            assertEquals(1020, totals.getInt(totals.getColumnIndex(PeriodEntry.periodDuration)));
            // 100 + 500 + 50 + 70: every distance counts, the pause's included.
            assertEquals(720, totals.getInt(totals.getColumnIndex(PeriodEntry.periodDistance)));
            // The pause (mode 3, number 0) is not counted as a trip.
            assertEquals(1, totals.getInt(totals.getColumnIndex(PeriodEntry.periodNumberOfTrips)));
        }

        activity.findViewById(R.id.trip_next_button).performClick();
        idleUntil(() -> "Pause".contentEquals(activity.getTitle()));
        // The pause is the last id in trip_ids, so next is disabled and previous is enabled.
        assertFalse(activity.findViewById(R.id.trip_next_button).isEnabled());
        assertTrue(activity.findViewById(R.id.trip_previous_button).isEnabled());
    }

    @Test
    public void fareDialogKeepsACanceledTripsFareAndTheSurgeDialogRefusesALonePoint() {
        long periodId = categoryAndPeriod(resolver, CategoryEntry.categoryUberFee, 25f);
        // Mode 2 marks a canceled trip. Surge is stored in tenths, so 15 is a 1.5 multiplier,
        // which a canceled trip's fare does not get.
        long canceled = trip(resolver, periodId, 1, 2, TripEntry.tripCategoryName, "X", TripEntry.tripFare, 4,
                TripEntry.tripSurgeRate, 15);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripActivity.class)
                .setData(ContentUris.withAppendedId(TripEntry.tripUri, canceled))
                .putExtra("trip_ids", new long[]{canceled});
        TripActivity activity = Robolectric.buildActivity(TripActivity.class, intent).setup().get();
        TextView fare = activity.findViewById(R.id.trip_earnings_textview);
        idleUntil(() -> fare.getText().length() > 0);
        // Kept so the test can check that confirming an unchanged fare adds no unsaved-change
        // mark.
        String title = activity.getTitle().toString();

        // The field shows the canceled trip's fare without surge, so OK on it changes nothing.
        fare.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the dialog's button posted before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(title, activity.getTitle().toString());

        // A lone decimal point is refused as a multiplier, as an empty field is.
        shadowOf(activity).clickMenuItem(R.id.action_edit_surge);
        AlertDialog surge = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) surge.findViewById(R.id.trip_dialog_edittext)).setText(".");
        surge.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same message would appear for an empty field.
        assertEquals(activity.getString(R.string.trip_dialog_multiplier_invalid), ShadowToast.getTextOfLatestToast());
    }
}
