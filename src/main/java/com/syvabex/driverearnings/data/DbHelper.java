/*
 * Creates and migrates the SQLite database behind TripProvider, using the table and column names
 * from Contract. A fresh install runs onCreate, which builds the three tables at the current
 * schema in one step. An older database runs onUpgrade instead, which adds the missing columns one
 * version step at a time and, below version 14, rewrites every trip's stored earnings through
 * recalculateTripEarnings. Because the two paths are separate, a new column must go into both with
 * the same type and default, and the version constant must be raised.
 */
package com.syvabex.driverearnings.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syvabex.driverearnings.utils.NumberUtils;

public class DbHelper extends SQLiteOpenHelper {

    private static final String databaseName = "trip.db";
    /**
     * Raising this makes the helper call onUpgrade on an existing database with its old number;
     * onUpgrade's checks go up to 14.
     */
    private static final int version = 14;

    public DbHelper(Context context) {
        super(context, databaseName, null, version);
    }

    /**
     * Recomputes trip_earnings for every trip row from its stored fare, surge rate, adjustment,
     * to_uber and to_fuel, and writes each result back with a separate update matched by _ID. The
     * cursor over the whole table stays open while the updates run and is closed in finally, even
     * if an update throws.
     */
    private void recalculateTripEarnings(SQLiteDatabase db) {
        String[] projection = new String[]{
                Contract.TripEntry._ID,
                Contract.TripEntry.tripFare,
                Contract.TripEntry.tripSurgeRate,
                Contract.TripEntry.tripToFuel,
                Contract.TripEntry.tripToUber,
                Contract.TripEntry.tripAdjust,
                Contract.TripEntry.tripMode};

        Cursor cursor = db.query(Contract.TripEntry.table, projection, null, null, null, null, null);
        // A null cursor leaves every trip's earnings as they were.
        if (cursor == null) {
            return;
        }
        try {
            int tripIdColumnIndex = cursor.getColumnIndex(Contract.TripEntry._ID);
            int tripFareColumnIndex = cursor.getColumnIndex(Contract.TripEntry.tripFare);
            int tripSurgeRateColumnIndex = cursor.getColumnIndex(Contract.TripEntry.tripSurgeRate);
            int tripToFuelColumnIndex = cursor.getColumnIndex(Contract.TripEntry.tripToFuel);
            int tripToUberColumnIndex = cursor.getColumnIndex(Contract.TripEntry.tripToUber);
            int tripAdjustColumnIndex = cursor.getColumnIndex(Contract.TripEntry.tripAdjust);
            int tripModeColumnIndex = cursor.getColumnIndex(Contract.TripEntry.tripMode);
            while (cursor.moveToNext()) {
                float tripEarnings;
                float tripFare;
                float tripToUber;
                float tripToFuel;
                float tripAdjust;
                // The multiplier stays 1.0 unless the mode is 0, whatever surge value the row
                // holds.
                float tripSurgeRate = 1.0f;
                int tripMode = cursor.getInt(tripModeColumnIndex);
                if (tripMode == 0) {
                    // The surge column is in tenths, so 15 becomes 1.5 and the default 10 becomes
                    // 1.0.
                    tripSurgeRate = cursor.getInt(tripSurgeRateColumnIndex) * 0.1f;
                }
                tripFare = cursor.getFloat(tripFareColumnIndex);
                tripAdjust = cursor.getFloat(tripAdjustColumnIndex);
                tripToUber = cursor.getFloat(tripToUberColumnIndex);
                tripToFuel = cursor.getFloat(tripToFuelColumnIndex);
                // Example: fare 10, surge 15 (1.5), adjust 0.5, to_uber 3, to_fuel 1 gives 15 +
                // 0.5 - 3 - 1 = 11.5, which passes through NumberUtils.roundToHundredths before it
                // is stored.
                tripEarnings = NumberUtils.roundToHundredths(tripFare * tripSurgeRate + tripAdjust - tripToUber - tripToFuel);
                long tripId = cursor.getLong(tripIdColumnIndex);

                ContentValues values = new ContentValues();
                values.put(Contract.TripEntry.tripEarnings, tripEarnings);
                String selection = Contract.TripEntry._ID + "=?";
                String[] selectionArgs = new String[]{String.valueOf(tripId)};
                db.update(Contract.TripEntry.table, values, selection, selectionArgs);
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // period_in_progress defaults to 1, so a new period counts as in progress until set
        // otherwise. The trip count, fuel values and cash default to 0. Times, duration, distance,
        // earnings, to_fuel, pickup locations and goals have no default and stay null when not
        // given.
        String createPeriodTable = "CREATE TABLE " + Contract.PeriodEntry.table +
                "(" + Contract.PeriodEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                Contract.PeriodEntry.periodInProgress + " INTEGER DEFAULT 1, " +
                Contract.PeriodEntry.periodInitialTime + " INTEGER, " +
                Contract.PeriodEntry.periodFinalTime + " INTEGER, " +
                Contract.PeriodEntry.periodDuration + " INTEGER, " +
                Contract.PeriodEntry.periodDistance + " INTEGER, " +
                Contract.PeriodEntry.periodEarnings + " REAL, " +
                Contract.PeriodEntry.periodToFuel + " REAL, " +
                Contract.PeriodEntry.periodNumberOfTrips + " INTEGER DEFAULT 0, " +
                Contract.PeriodEntry.periodFuelConsumption + " REAL DEFAULT 0, " +
                Contract.PeriodEntry.periodFuelCost + " REAL DEFAULT 0, " +
                Contract.PeriodEntry.periodPickupLocations + " TEXT, " +
                Contract.PeriodEntry.periodCash + " REAL DEFAULT 0, " +
                Contract.PeriodEntry.periodNote + " TEXT DEFAULT '', " +
                Contract.PeriodEntry.periodGoalEarnings + " REAL, " +
                Contract.PeriodEntry.periodGoalDistance + " REAL, " +
                Contract.PeriodEntry.periodGoalDuration + " INTEGER, " +
                Contract.PeriodEntry.periodGoalTrips + " INTEGER);";
        db.execSQL(createPeriodTable);

        // period_id is NOT NULL, so a trip cannot be inserted without its period. No foreign key
        // is declared, so the database does not remove trips itself; TripProvider deletes them
        // together with their period. Mode defaults to 0 and surge to 10 tenths (1.0).
        String createTripTable = "CREATE TABLE " + Contract.TripEntry.table + "(" +
                Contract.TripEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                Contract.TripEntry.periodId + " INTEGER NOT NULL, " +
                Contract.TripEntry.tripInProgress + " INTEGER DEFAULT 1, " +
                Contract.TripEntry.tripNumber + " INTEGER, " +
                Contract.TripEntry.tripMode + " INTEGER DEFAULT 0, " +
                Contract.TripEntry.tripStartTime + " INTEGER, " +
                Contract.TripEntry.tripOnHoldTime + " INTEGER, " +
                Contract.TripEntry.tripOnTripTime + " INTEGER, " +
                Contract.TripEntry.tripOnHoldDistance + " INTEGER, " +
                Contract.TripEntry.tripOnTripDistance + " INTEGER, " +
                Contract.TripEntry.tripOnHoldPath + " TEXT DEFAULT '', " +
                Contract.TripEntry.tripPath + " TEXT DEFAULT '', " +
                Contract.TripEntry.tripFare + " REAL DEFAULT 0, " +
                Contract.TripEntry.tripSurgeRate + " INTEGER DEFAULT 10, " +
                Contract.TripEntry.tripAdjust + " REAL DEFAULT 0, " +
                Contract.TripEntry.tripToUber + " REAL, " +
                Contract.TripEntry.tripToFuel + " REAL, " +
                Contract.TripEntry.tripEarnings + " REAL DEFAULT 0, " +
                Contract.TripEntry.tripToll + " REAL, " +
                Contract.TripEntry.tripWithRider + " INTEGER DEFAULT 0, " +
                Contract.TripEntry.tripCategoryName + " TEXT NOT NULL DEFAULT '', " +
                Contract.TripEntry.tripCash + " REAL DEFAULT 0, " +
                Contract.TripEntry.tripNote + " TEXT DEFAULT '', " +
                Contract.TripEntry.tripRiderName + " TEXT DEFAULT '');";
        db.execSQL(createTripTable);

        // Rates and fees default to 0 and the currency code to an empty string, so a row inserted
        // with only a name reads back 0 and empty rather than null.
        String createCategoryTable = "CREATE TABLE " + Contract.CategoryEntry.table + "(" +
                Contract.CategoryEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                Contract.CategoryEntry.categoryName + " TEXT, " +
                Contract.CategoryEntry.categoryBaseFare + " REAL DEFAULT 0, " +
                Contract.CategoryEntry.categoryMinFare + " REAL DEFAULT 0, " +
                Contract.CategoryEntry.categoryPerMinute + " REAL DEFAULT 0, " +
                Contract.CategoryEntry.categoryPerDistance + " REAL DEFAULT 0, " +
                Contract.CategoryEntry.categoryUberFee + " REAL DEFAULT 0, " +
                Contract.CategoryEntry.categoryBookingFee + " REAL DEFAULT 0, " +
                Contract.CategoryEntry.categoryCancelFee + " REAL DEFAULT 0, " +
                Contract.CategoryEntry.categoryCurrencyCode + " TEXT NOT NULL DEFAULT '');";
        db.execSQL(createCategoryTable);
    }

    /**
     * The checks are not exclusive. A database at version 2 passes through every block in order,
     * while one at 13 runs only the recalculation. SQLite rejects adding a column that already
     * exists, so each threshold must be the first version whose schema has that column. Order
     * matters too: the version-12 block must create trip_earnings before the version-14 step
     * writes to it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 3) {
            // Existing rows get the empty-string default; SQLite requires a non-null default when
            // a NOT NULL column is added this way.
            String upgradeCategoryAddCurrencyCode = "ALTER TABLE " + Contract.CategoryEntry.table +
                    " ADD COLUMN " + Contract.CategoryEntry.categoryCurrencyCode + " TEXT NOT NULL DEFAULT '';";
            db.execSQL(upgradeCategoryAddCurrencyCode);
        }
        if (oldVersion < 4) {
            String upgradeTripAddTolls = "ALTER TABLE " + Contract.TripEntry.table +
                    " ADD COLUMN " + Contract.TripEntry.tripToll + " REAL;";
            db.execSQL(upgradeTripAddTolls);
        }
        if (oldVersion < 5) {
            String upgradePeriodToFuel = "ALTER TABLE " + Contract.PeriodEntry.table +
                    " ADD COLUMN " + Contract.PeriodEntry.periodToFuel + " REAL;";
            db.execSQL(upgradePeriodToFuel);
        }
        if (oldVersion < 6) {
            String upgradeTripPath = "ALTER TABLE " + Contract.TripEntry.table +
                    " ADD COLUMN " + Contract.TripEntry.tripPath + " TEXT DEFAULT '';";
            db.execSQL(upgradeTripPath);
        }
        if (oldVersion < 7) {
            String upgradeTripOnHoldPath = "ALTER TABLE " + Contract.TripEntry.table +
                    " ADD COLUMN " + Contract.TripEntry.tripOnHoldPath + " TEXT DEFAULT '';";
            db.execSQL(upgradeTripOnHoldPath);
        }
        if (oldVersion < 8) {
            String upgradePeriodPickupLocation = "ALTER TABLE " + Contract.PeriodEntry.table +
                    " ADD COLUMN " + Contract.PeriodEntry.periodPickupLocations + " TEXT;";
            db.execSQL(upgradePeriodPickupLocation);
        }
        if (oldVersion < 9) {
            String upgradeTripCash = "ALTER TABLE " + Contract.TripEntry.table +
                    " ADD COLUMN " + Contract.TripEntry.tripCash + " REAL DEFAULT 0;";
            db.execSQL(upgradeTripCash);
        }
        if (oldVersion < 10) {
            String upgradePeriodCash = "ALTER TABLE " + Contract.PeriodEntry.table +
                    " ADD COLUMN " + Contract.PeriodEntry.periodCash + " REAL DEFAULT 0;";
            db.execSQL(upgradePeriodCash);
        }
        if (oldVersion < 11) {
            String upgradePeriodNote = "ALTER TABLE " + Contract.PeriodEntry.table +
                    " ADD COLUMN " + Contract.PeriodEntry.periodNote + " TEXT DEFAULT '';";
            db.execSQL(upgradePeriodNote);
            String upgradeTripNote = "ALTER TABLE " + Contract.TripEntry.table +
                    " ADD COLUMN " + Contract.TripEntry.tripNote + " TEXT DEFAULT '';";
            db.execSQL(upgradeTripNote);
            String upgradeTripRiderName = "ALTER TABLE " + Contract.TripEntry.table +
                    " ADD COLUMN " + Contract.TripEntry.tripRiderName + " TEXT DEFAULT '';";
            db.execSQL(upgradeTripRiderName);
        }
        if (oldVersion < 12) {
            // Existing trips get 0 here; the version-14 step below then fills in computed values.
            String upgradeTripEarnings = "ALTER TABLE " + Contract.TripEntry.table +
                    " ADD COLUMN " + Contract.TripEntry.tripEarnings + " REAL DEFAULT 0;";
            db.execSQL(upgradeTripEarnings);
        }
        if (oldVersion < 13) {
            String upgradePeriodGoalEarnings = "ALTER TABLE " + Contract.PeriodEntry.table +
                    " ADD COLUMN " + Contract.PeriodEntry.periodGoalEarnings + " REAL;";
            db.execSQL(upgradePeriodGoalEarnings);
            String upgradePeriodGoalDistance = "ALTER TABLE " + Contract.PeriodEntry.table +
                    " ADD COLUMN " + Contract.PeriodEntry.periodGoalDistance + " REAL;";
            db.execSQL(upgradePeriodGoalDistance);
            String upgradePeriodGoalDuration = "ALTER TABLE " + Contract.PeriodEntry.table +
                    " ADD COLUMN " + Contract.PeriodEntry.periodGoalDuration + " INTEGER;";
            db.execSQL(upgradePeriodGoalDuration);
            String upgradePeriodGoalTrips = "ALTER TABLE " + Contract.PeriodEntry.table +
                    " ADD COLUMN " + Contract.PeriodEntry.periodGoalTrips + " INTEGER;";
            db.execSQL(upgradePeriodGoalTrips);
        }
        if (oldVersion < 14) {
            // Runs after every column block, so on any older database the trip_earnings column it
            // writes exists by then.
            recalculateTripEarnings(db);
        }
    }
}
