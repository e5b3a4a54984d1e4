package com.syvabex.driverearnings;

import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.syvabex.driverearnings.data.Contract;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * {@link GoalActivity} displays the progress of a goal of a selected period
 */
public final class GoalActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * This field is used for storing the {@code content://} URI to the selected period
     */
    private Uri periodUri;

    /**
     * This field is used for indicating whether the user has clicked the update button
     */
    private boolean goalUpdateRequested;

    /**
     * This field is used for indicating whether the goal progress has been shown
     * and may be updated again
     */
    private boolean goalLoaded;

    /**
     * This field is used for formatting milliseconds to date/time string
     */
    private SimpleDateFormat timeFormat;

    /**
     * This field is used for formatting distance values
     */
    private NumberFormat numberFormat;

    /**
     * This field is used for formatting currency values
     */
    private NumberFormat currencyFormat;

    /**
     * This field is used for storing the number of fraction digits of the currency
     */
    private int currencyFractionDigits;

    /**
     * This field is used for storing period's goal values
     */
    private float periodFuelConsumption, periodFuelCost, periodGoalEarnings, periodGoalDistance;
    /**
     * Goal duration is in seconds: the goal end time adds it times 1000 to periodInitialTime,
     * which is in milliseconds.
     */
    private long periodGoalDuration;
    private int periodGoalTrips;
    private long periodInitialTime;

    /**
     * This field is used for storing the distance unit
     */
    private String distanceUnit = "";


    /**
     * Creates number formatters according to the user's preferences
     */
    private void initFormatters() {
        // Get an instance of shared preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        /*
         * Create formatter for numbers
         */
        NumberFormat numberFormat = NumberFormat.getInstance();
        // At most two decimals, so 12.3456 shows as 12.35 and 12.3 stays 12.3, with the default
        // locale's separators.
        numberFormat.setMaximumFractionDigits(2);

        /*
         * Get the distance unit preference and set units
         */
        this.distanceUnit = settings.getString(getString(R.string.settings_distance_unit_key),
                getString(R.string.settings_distance_unit_default));
        // Keeps the unit non-null, so formatDistance never prints "null" after the number.
        if (distanceUnit == null) {
            distanceUnit = getString(R.string.settings_distance_unit_default);
        }

        /*
         * Get the currency preference, set currency and localize
         * decimal separator by using the number format
         */
        Locale locale;
        String currency = settings.getString(
                getString(R.string.settings_currency_key),
                getString(R.string.settings_currency_default)
        );

        if (currency == null) {
            currency = getString(R.string.settings_currency_default);
        }

        // The "auto" value follows the device locale instead of a stored language-country pair.
        if (currency.equals(getString(R.string.settings_currency_auto_value))) {
            locale = Locale.getDefault();
        } else {
            String language, country;
            // Any other value must have the 'll-CC' form built by the settings currency list. A
            // value shorter than three characters makes substring throw.
            language = currency.substring(0, 2);    // e.g. 'en-GB' -> 'en'
            country = currency.substring(3);        // e.g. 'en-GB' -> 'GB'
            locale = new Locale(language, country);
        }

        /*
         * Create formatter for global currencies
         */
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(locale);
        /*
         * Save 'monetary' resulting number of fraction digits
         */
        this.currencyFractionDigits = currencyFormat.getMaximumFractionDigits();

        /*
         * Save formatters
         */
        this.numberFormat = numberFormat;
        this.currencyFormat = currencyFormat;

        /*
         * Get the time format preference
         */
        String timeFormat = settings.getString(
                getString(R.string.settings_time_format_key),
                getString(R.string.settings_time_format_default)
        );
        // The pattern comes from preferences as stored. A null or malformed pattern makes this
        // constructor throw.
        this.timeFormat = new SimpleDateFormat(timeFormat, Locale.getDefault());
    }

    /**
     * Formats a distance value followed by the distance unit
     */
    private String formatDistance(float distance) {
        return String.format(Locale.getDefault(), "%s %s", numberFormat.format(distance), distanceUnit);
    }

    /**
     * Called when an Update Goal Info button is clicked
     */
    private static void onUpdateGoalClicked(GoalActivity activity, View view) {
        // Clicks are ignored until the previous trips load has been shown, so reloads never
        // overlap and each one shows at most one toast.
        if (!activity.goalLoaded) {
            return;
        }
        // Clearing goalLoaded blocks further clicks until onTripsLoaded sets it again.
        // goalUpdateRequested makes that next load show the toast.
        activity.goalLoaded = false;
        activity.goalUpdateRequested = true;
        activity.sendBroadcast(new Intent("intent_filter_update_goal_message"));
        // Reload trips of the period from the database
        LoaderManager.getInstance(activity).restartLoader(2, null, activity);
    }

    /**
     * Stores the period's goal values and starts loading the period's trips
     */
    private void onPeriodGoalLoaded(Cursor cursor) {
        // With no period row, no goal values are stored and the trips loader never starts.
        // goalLoaded stays false, so the update button does nothing.
        if (!cursor.moveToFirst()) {
            return;
        }
        /*
         * Cursor is not empty - retrieve data from it
         */
        this.periodFuelConsumption = cursor.getFloat(0);
        // Indexes follow the getColumns projection order in onCreateLoader case 1, so
        // reordering one side breaks the other.
        this.periodFuelCost = cursor.getFloat(1);
        this.periodGoalEarnings = cursor.getFloat(2);
        this.periodGoalDistance = cursor.getFloat(3);
        this.periodGoalDuration = cursor.getLong(4);
        this.periodGoalTrips = cursor.getInt(5);
        this.periodInitialTime = cursor.getLong(6);
        // Call a loader to retrieve trips with a given period from the database
        LoaderManager.getInstance(this).initLoader(2, null, this);
    }

    /**
     * Calculates goal progress and updates views
     */
    private void onTripsLoaded(Cursor cursor) {
        /*
         * Get a row's column index
         */
        int indexEarnings = cursor.getColumnIndex("trip_earnings");
        int indexOnHoldDist = cursor.getColumnIndex("trip_on_hold_dist");
        int indexOnTripDist = cursor.getColumnIndex("trip_on_trip_dist");
        int indexOnHoldTime = cursor.getColumnIndex("trip_on_hold_time");
        int indexOnTripTime = cursor.getColumnIndex("trip_on_trip_time");
        int indexMode = cursor.getColumnIndex("trip_mode");
        int indexInProgress = cursor.getColumnIndex("trip_in_progress");

        /*
         * Calculate progress of the period goal
         */
        float earningsSum = 0f, distanceSum = 0f;
        long timeSum = 0, additionalTimeSum = 0;
        int tripsSum = 0;

        // Rewinds first, because the loader can deliver a cursor that an earlier pass has already
        // read to the end.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            /*
             * Use an accumulator to get the sum of trip variables
             */
            int mode = cursor.getInt(indexMode);
            earningsSum += cursor.getFloat(indexEarnings);
            // Distances are stored as integers in hundredths of the unit. For example, 1250 + 375
            // gives 16.25.
            distanceSum += (float) (cursor.getInt(indexOnHoldDist) + cursor.getInt(indexOnTripDist)) * 0.01f;
            // Trip times are compared with periodGoalDuration without conversion, so both must use
            // the same unit.
            timeSum += cursor.getLong(indexOnHoldTime);

            // On trip time of mode 3 trips extends the goal end time instead of counting as progress
            long onTripTime = cursor.getLong(indexOnTripTime);
            if (mode == 3) {
                additionalTimeSum += onTripTime;
            } else {
                timeSum += onTripTime;
            }

            // Only finished trips of mode 0 are counted
            if (mode == 0 && cursor.getInt(indexInProgress) == 0) {
                tripsSum += 1;
            }

        }

        /*
         * Update the number of completed period goals and indicator
         */
        int completedEarnings = 0;
        float goalEarnings = this.periodGoalEarnings;
        if (goalEarnings > 0f) {
            // The percentage is truncated and may exceed 100 in the text, while the bar is capped
            // below. For example, 45.5 of 60 gives 75. With no positive goal, any earnings count
            // as 100 and none count as 0.
            completedEarnings = Math.max(0, (int) (100f * earningsSum / goalEarnings));
        } else if (earningsSum > 0f) {
            completedEarnings = 100;
        }

        ((ProgressBar) findViewById(R.id.goal_earnings_progress)).setProgress(Math.min(100, completedEarnings));
        ((TextView) findViewById(R.id.goal_earnings_completed)).setText(getString(R.string.goal_earnings_completed, completedEarnings));

        /*
         * Update the goal text
         */
        ((TextView) findViewById(R.id.goal_earnings_text)).setText(getString(
                R.string.goal_earnings_text,
                currencyFormat.format(earningsSum), currencyFormat.format(this.periodGoalEarnings)
        ));

        /*
         * Update the number of completed period goals and indicator
         */
        int completedDistance = 0;
        float goalDistance = this.periodGoalDistance;
        if (goalDistance > 0f) {
            // This follows the same rule as earnings. For example, 16.25 of a 20 goal gives 81.
            completedDistance = Math.max(0, (int) (100f * distanceSum / goalDistance));
        } else if (distanceSum > 0f) {
            completedDistance = 100;
        }

        ((ProgressBar) findViewById(R.id.goal_distance_progress)).setProgress(Math.min(100, completedDistance));
        ((TextView) findViewById(R.id.goal_distance_completed)).setText(getString(R.string.goal_distance_completed, completedDistance));

        /*
         * Update the goal text
         */
        ((TextView) findViewById(R.id.goal_distance_text)).setText(getString(
                R.string.goal_distance_text,
                formatDistance(distanceSum), formatDistance(this.periodGoalDistance)
        ));

        /*
         * Update the number of completed period goals and indicator
         */
        int completedDuration = 0;
        long goalDuration = this.periodGoalDuration;
        if (goalDuration > 0L) {
            // 100 * timeSum is computed in long before the division. For example, 5400 of 7200
            // gives 75.
            completedDuration = Math.max(0, (int) ((float) (100 * timeSum) / goalDuration));
        } else if (timeSum > 0) {
            completedDuration = 100;
        }

        ((ProgressBar) findViewById(R.id.goal_duration_progress)).setProgress(Math.min(100, completedDuration));
        ((TextView) findViewById(R.id.goal_duration_completed)).setText(getString(R.string.goal_duration_completed, completedDuration));

        /*
         * Update the goal text
         */
        ((TextView) findViewById(R.id.goal_duration_text)).setText(getString(
                R.string.goal_duration_text,
                this.timeFormat.format(this.periodInitialTime),
                this.timeFormat.format(this.periodInitialTime + (this.periodGoalDuration + additionalTimeSum) * 1000L)
        ));

        /*
         * Update the number of completed period goals and indicator
         */
        int completedTrips = 0;
        int goalTrips = this.periodGoalTrips;
        if (goalTrips > 0) {
            // Only finished mode 0 trips count here. For example, 3 of 8 gives 37.
            completedTrips = Math.max(0, (int) (100f * tripsSum / goalTrips));
        } else if (tripsSum > 0) {
            completedTrips = 100;
        }

        ((ProgressBar) findViewById(R.id.goal_trips_progress)).setProgress(Math.min(100, completedTrips));
        ((TextView) findViewById(R.id.goal_trips_completed)).setText(getString(R.string.goal_trips_completed, completedTrips));

        /*
         * Update the goal text
         */
        ((TextView) findViewById(R.id.goal_trips_text)).setText(getString(
                R.string.goal_trips_text,
                tripsSum, this.periodGoalTrips));

        // Only loads started by the update button show the toast. The first load in onCreate does
        // not.
        if (this.goalUpdateRequested) {
            this.goalUpdateRequested = false;
            /*
             * Show information Toast
             */
            Toast.makeText(this, R.string.goal_toast_updated, Toast.LENGTH_SHORT).show();
        }

        // Set last, so the update button only works once every view has been filled.
        this.goalLoaded = true;
    }

    /**
     * Creates a loader for the period goal (id 1) or the period's trips (id 2)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        switch (id) {
            case 1:
                // The order must match the getFloat, getLong and getInt indexes in
                // onPeriodGoalLoaded.
                String[] getColumns = {
                        "period_fuel_consumption",
                        "period_fuel_cost",
                        "period_goal_earnings",
                        "period_goal_distance",
                        "period_goal_duration",
                        "period_goal_trips",
                        "period_initial_time"
                };
                return new CursorLoader(this, this.periodUri, getColumns, null, null, null);
            case 2:
                String[] listColumns = {
                        "trip_earnings",
                        "trip_on_hold_dist",
                        "trip_on_trip_dist",
                        "trip_on_hold_time",
                        "trip_on_trip_time",
                        "trip_mode",
                        "trip_in_progress",
                };
                String selection = "period_id=?";
                // The period id is the last path segment of periodUri.
                String[] args = {String.valueOf(ContentUris.parseId(this.periodUri))};
                return new CursorLoader(this, Contract.TripEntry.tripUri, listColumns, selection, args, null);
            default:
                return new CursorLoader(this);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_goal);

        Uri uri = getIntent().getData();
        // Without a data URI, only the layout is shown. No formatters or loaders are created, and
        // the update button stays hidden.
        if (uri == null) {
            return;
        }
        this.periodUri = uri;

        // Only periods opened as in progress get the update button and the opening broadcast.
        boolean inProgress = getIntent().getBooleanExtra("activity_in_progress", false);

        /*
         * Create number formatters
         */
        initFormatters();

        if (inProgress) {
            sendBroadcast(new Intent("intent_filter_update_goal_message"));
            findViewById(R.id.goal_update_button).setVisibility(View.VISIBLE);
            findViewById(R.id.goal_update_button).setOnClickListener(view -> onUpdateGoalClicked(this, view));
        }

        /*
         * Call a loader to retrieve goal info values from the database
         */
        LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();
        switch (id) {
            case 1:
                // A null cursor leaves the views and stored goal values as they were.
                if (cursor == null) {
                    return;
                }
                /*
                 * If data is loaded, pass it to the loader handler
                 */
                onPeriodGoalLoaded(cursor);
                return;
            case 2:
                if (cursor == null) {
                    return;
                }
                /*
                 * If data is loaded, pass it to the loader handler
                 */
                onTripsLoaded(cursor);
        }
    }
}
