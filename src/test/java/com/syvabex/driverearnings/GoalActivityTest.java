/*
 * Seeds one period with earnings, distance, duration and trip goals, plus four trips, through the
 * content provider. It then opens GoalActivity on that period's uri, waits for its loaders and
 * checks the shown percentages and texts. Distances are in tens of meters and times in seconds, as
 * the worked figures below show.
 */
package com.syvabex.driverearnings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvabex.driverearnings.data.Contract.PeriodEntry;
import com.syvabex.driverearnings.data.Contract.TripEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GoalActivityTest {

    /**
     * Inserts one trip row with its mode, earnings, hold and trip distances, hold and trip times,
     * and in-progress flag, and returns the new row's uri.
     */
    static Uri insertTrip(long periodId, int mode, float earnings, int holdDist, int tripDist, long holdTime,
                          long tripTime, int inProgress) {
        ContentValues trip = new ContentValues();
        trip.put(TripEntry.periodId, periodId);
        trip.put(TripEntry.tripMode, mode);
        trip.put(TripEntry.tripEarnings, earnings);
        trip.put(TripEntry.tripOnHoldDistance, holdDist);
        trip.put(TripEntry.tripOnTripDistance, tripDist);
        trip.put(TripEntry.tripOnHoldTime, holdTime);
        trip.put(TripEntry.tripOnTripTime, tripTime);
        trip.put(TripEntry.tripInProgress, inProgress);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(TripEntry.tripUri, trip);
    }

    private String text(GoalActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsProgressOfThePeriodGoalsFromItsTrips() {
        ContentValues period = new ContentValues();
        // Start time in milliseconds, as SimpleDateFormat reads it below.
        period.put(PeriodEntry.periodInitialTime, 1_000_000L);
        period.put(PeriodEntry.periodGoalEarnings, 60f);
        period.put(PeriodEntry.periodGoalDistance, 20f);
        period.put(PeriodEntry.periodGoalDuration, 7200L);
        period.put(PeriodEntry.periodGoalTrips, 8);
        Uri periodUri = RuntimeEnvironment.getApplication().getContentResolver().insert(PeriodEntry.periodUri, period);
        // The period id is the last path segment of the returned uri.
        long id = Long.parseLong(periodUri.getLastPathSegment());
        // Distances 500 + 750 + 375 = 1625 tens of meters, shown as 16.25 km. Times 600 + 1800 +
        // 3000 = 5400 s.
        insertTrip(id, 0, 20f, 500, 750, 600, 1800, 0);
        insertTrip(id, 0, 25.5f, 0, 375, 0, 3000, 0);
        // A pause adds no progress but moves the goal's end; a trip in progress is not counted.
        insertTrip(id, 3, 0f, 0, 0, 0, 900, 0);
        insertTrip(id, 0, 0f, 0, 0, 0, 0, 1);

        GoalActivity activity = Robolectric.buildActivity(GoalActivity.class,
                new Intent(Intent.ACTION_VIEW, periodUri)).setup().get();
        // Waits until the loaders querying period and trips have delivered, so the views hold
        // final values.
        Loaders.settle(activity);

        // 45.5 of 60 is 75 %, 16.25 of 20 is 81 %, 5400 s of 7200 s is 75 %, 2 of 8 trips 25 %.
        assertEquals(75, ((ProgressBar) activity.findViewById(R.id.goal_earnings_progress)).getProgress());
        assertEquals("75%", text(activity, R.id.goal_earnings_completed));
        assertEquals("81%", text(activity, R.id.goal_distance_completed));
        assertEquals("75%", text(activity, R.id.goal_duration_completed));
        assertEquals("25%", text(activity, R.id.goal_trips_completed));
        assertEquals("2 of 8 trips", text(activity, R.id.goal_trips_text));
        assertEquals("16.25 km of 20 km", text(activity, R.id.goal_distance_text));
        // Formats with the default locale and HH:mm to match the screen's time text.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // The end is the start plus 7200 s of goal and 900 s of pause, 8100 s, written in
        // milliseconds.
        assertEquals("From " + format.format(1_000_000L) + " to " + format.format(1_000_000L + 8100_000L),
                text(activity, R.id.goal_duration_text));
    }
}
