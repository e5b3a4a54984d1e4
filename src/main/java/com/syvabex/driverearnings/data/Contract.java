/*
 * Collects the names that DbHelper and TripProvider must agree on: one content authority, a URI
 * and table name per entity, the column names, the integer codes the provider's UriMatcher
 * returns, and the MIME types its getType reports. Each entry class extends BaseColumns, so every
 * table takes its _ID key name from there. Nothing here holds state. Renaming a column constant
 * changes what onCreate builds, but an existing database keeps the old column, since onUpgrade
 * only adds columns.
 */
package com.syvabex.driverearnings.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract to interact with the database
 */
public class Contract {
    /**
     * Used for the base URI and for every addURI pattern in TripProvider, so the entry URIs below
     * always match there.
     */
    public static final String authority = "com.syvabex.driverearnings";
    private static final Uri baseUri = Uri.parse("content://" + authority);
    /**
     * Match codes for TripProvider's UriMatcher: each table code (100, 200, 400) pairs with an id
     * code one higher, for the table URI and for that URI followed by a numeric row id.
     */
    public static final int PERIODS = 100;
    public static final int PERIOD_BY_ID = 101;
    public static final int TRIPS = 200;
    public static final int TRIP_BY_ID = 201;
    public static final int CATEGORIES = 400;
    public static final int CATEGORY_BY_ID = 401;
    /**
     * Returned by getType: the dir form for a whole-table URI, the item form for a URI ending in a
     * row id.
     */
    public static final String MIME_TYPE_DIR_PERIOD = "vnd.android.cursor.dir/" + authority + "/period";
    public static final String MIME_TYPE_ITEM_PERIOD = "vnd.android.cursor.item/" + authority + "/period";
    public static final String MIME_TYPE_DIR_TRIP = "vnd.android.cursor.dir/" + authority + "/trip";
    public static final String MIME_TYPE_ITEM_TRIP = "vnd.android.cursor.item/" + authority + "/trip";
    public static final String MIME_TYPE_DIR_CATEGORY = "vnd.android.cursor.dir/" + authority + "/category";
    public static final String MIME_TYPE_ITEM_CATEGORY = "vnd.android.cursor.item/" + authority + "/category";

    public static abstract class PeriodEntry implements BaseColumns {
        /**
         * Base URI plus the segment period; appending a row id such as 7 gives the PERIOD_BY_ID
         * form.
         */
        public static final Uri periodUri = Uri.withAppendedPath(baseUri, "period");
        public static final String table = "period";
        public static final String periodInProgress = "period_in_progress";
        public static final String periodInitialTime = "period_initial_time";
        public static final String periodFinalTime = "period_final_time";
        public static final String periodDuration = "period_duration";
        public static final String periodDistance = "period_distance";
        public static final String periodEarnings = "period_earnings";
        public static final String periodToFuel = "period_to_fuel";
        public static final String periodNumberOfTrips = "period_number_of_trips";
        public static final String periodFuelConsumption = "period_fuel_consumption";
        public static final String periodFuelCost = "period_fuel_cost";
        public static final String periodPickupLocations = "period_pickup_locations";
        public static final String periodCash = "period_cash";
        public static final String periodNote = "period_note";
        public static final String periodGoalEarnings = "period_goal_earnings";
        public static final String periodGoalDistance = "period_goal_distance";
        public static final String periodGoalDuration = "period_goal_duration";
        public static final String periodGoalTrips = "period_goal_trips";
    }

    public static abstract class TripEntry implements BaseColumns {
        public static final Uri tripUri = Uri.withAppendedPath(baseUri, "trip");
        public static final String table = "trip";
        /**
         * Holds the _ID of the owning period row; declared NOT NULL, and TripProvider deletes
         * trips by this column when their period is deleted.
         */
        public static final String periodId = "period_id";
        public static final String tripInProgress = "trip_in_progress";
        public static final String tripNumber = "trip_number";
        /**
         * Only mode 0 has its surge rate applied when DbHelper recomputes earnings; other modes
         * use a multiplier of 1.0.
         */
        public static final String tripMode = "trip_mode";
        public static final String tripStartTime = "trip_start_time";
        public static final String tripOnHoldTime = "trip_on_hold_time";
        public static final String tripOnTripTime = "trip_on_trip_time";
        public static final String tripOnHoldDistance = "trip_on_hold_dist";
        public static final String tripOnTripDistance = "trip_on_trip_dist";
        public static final String tripOnHoldPath = "trip_on_hold_path";
        public static final String tripPath = "trip_path";
        public static final String tripFare = "trip_fare";
        /**
         * Stored as an INTEGER in tenths: the default 10 means a rate of 1.0.
         */
        public static final String tripSurgeRate = "trip_surge_rate";
        public static final String tripEarnings = "trip_earnings";
        public static final String tripAdjust = "trip_adjust";
        public static final String tripToUber = "trip_to_uber";
        public static final String tripToFuel = "trip_to_fuel";
        public static final String tripToll = "trip_toll";
        public static final String tripWithRider = "trip_with_rider";
        public static final String tripCategoryName = "trip_category_name";
        public static final String tripCash = "trip_cash";
        public static final String tripNote = "trip_note";
        public static final String tripRiderName = "trip_rider_name";
    }

    public static abstract class CategoryEntry implements BaseColumns {
        public static final Uri categoryUri = Uri.withAppendedPath(baseUri, "category");
        public static final String table = "category";
        public static final String categoryName = "category_name";
        public static final String categoryBaseFare = "category_base_fare";
        public static final String categoryMinFare = "category_min_fare";
        public static final String categoryPerMinute = "category_per_minute";
        public static final String categoryPerDistance = "category_per_distance";
        public static final String categoryUberFee = "category_uber_fee";
        public static final String categoryBookingFee = "category_booking_fee";
        public static final String categoryCancelFee = "category_cancel_fee";
        /**
         * Created NOT NULL with an empty-string default, so a row inserted without it reads back
         * empty rather than null.
         */
        public static final String categoryCurrencyCode = "category_currency_code";
    }
}
