/*
 * Tests the SQLite helper and the content provider directly. The cases are a new database's
 * version and column defaults, an upgrade from a hand-built version-11 file that must add columns
 * and fill in trip earnings, routing of insert, query, update and delete by URI, and the URIs the
 * provider refuses with IllegalArgumentException. single reads one float from the first row and
 * closes the cursor even when the assertion fails.
 */
package com.syvabex.driverearnings.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private static float single(Cursor cursor, String column) {
        try {
            assertTrue(cursor.moveToFirst());
            return cursor.getFloat(cursor.getColumnIndexOrThrow(column));
        } finally {
            cursor.close();
        }
    }

    @Test
    public void freshDatabaseHasEveryTableWithDefaults() {
        SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
        // 14 is the version the helper creates, and the version the upgrade test below raises 11
        // to.
        assertEquals(14, db.getVersion());
        ContentValues trip = new ContentValues();
        trip.put(Contract.TripEntry.periodId, 1);
        // Only periodId is given, so surge reads back as the column default 10, a 1.0 multiplier
        // in tenths.
        db.insert(Contract.TripEntry.table, null, trip);
        assertEquals(10f, single(db.query(Contract.TripEntry.table, null, null, null, null, null, null),
                Contract.TripEntry.tripSurgeRate), 0f);
        ContentValues category = new ContentValues();
        category.put(Contract.CategoryEntry.categoryName, "X");
        // insert returns -1 on failure, so a positive id shows a name alone satisfies the table.
        assertTrue(db.insert(Contract.CategoryEntry.table, null, category) > 0);
    }

    @Test
    public void upgradeFromVersion11AddsColumnsAndRecalculatesEarnings() {
        // The version-11 schema is written by hand into trip.db, so DbHelper must open that same
        // file and find version 11 for its upgrade steps to run.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("trip.db"), null);
        old.execSQL("CREATE TABLE period(_id INTEGER PRIMARY KEY AUTOINCREMENT, period_in_progress INTEGER, period_note TEXT)");
        old.execSQL("CREATE TABLE trip(_id INTEGER PRIMARY KEY AUTOINCREMENT, period_id INTEGER, trip_mode INTEGER,"
                + " trip_fare REAL, trip_surge_rate INTEGER, trip_adjust REAL, trip_to_uber REAL, trip_to_fuel REAL)");
        old.execSQL("CREATE TABLE category(_id INTEGER PRIMARY KEY AUTOINCREMENT, category_name TEXT)");
        // The two trips differ only in mode, 0 and 2, so any difference in earnings comes from the
        // mode.
        old.execSQL("INSERT INTO trip(period_id, trip_mode, trip_fare, trip_surge_rate, trip_adjust, trip_to_uber, trip_to_fuel)"
                + " VALUES (1, 0, 12.50, 15, 1.00, 3.75, 0.90), (1, 2, 12.50, 15, 1.00, 3.75, 0.90)");
        old.setVersion(11);
        old.close();

        SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
        Cursor trips = db.query(Contract.TripEntry.table, null, null, null, null, null, "_id");
        trips.moveToFirst();
        // 12.50 × 15 / 10 = 18.75 with surge, plus 1.00 adjustment, minus 3.75 and 0.90, gives
        // 15.10.
        assertEquals(15.10f, trips.getFloat(trips.getColumnIndexOrThrow(Contract.TripEntry.tripEarnings)), 0.001f);
        trips.moveToNext();
        // A canceled trip (mode 2) gets no surge: 12.50 + 1.00 - 3.75 - 0.90.
        assertEquals(8.85f, trips.getFloat(trips.getColumnIndexOrThrow(Contract.TripEntry.tripEarnings)), 0.001f);
        trips.close();
        Cursor periods = db.query(Contract.PeriodEntry.table, null, null, null, null, null, null);
        // The period table was created with three columns and gains periodGoalTrips in the
        // upgrade.
        assertTrue(periods.getColumnIndex(Contract.PeriodEntry.periodGoalTrips) >= 0);
        periods.close();
    }

    @Test
    public void providerInsertsQueriesUpdatesAndDeletesByUri() {
        ContentValues period = new ContentValues();
        period.put(Contract.PeriodEntry.periodEarnings, 20f);
        Uri periodUri = resolver.insert(Contract.PeriodEntry.periodUri, period);
        long periodId = ContentUris.parseId(periodUri);
        ContentValues trip = new ContentValues();
        trip.put(Contract.TripEntry.periodId, periodId);
        trip.put(Contract.TripEntry.tripFare, 7.5f);
        Uri tripUri = resolver.insert(Contract.TripEntry.tripUri, trip);
        // An item URI ending in an id reports the single-trip MIME type.
        assertEquals(Contract.MIME_TYPE_ITEM_TRIP, resolver.getType(tripUri));

        ContentValues change = new ContentValues();
        change.put(Contract.TripEntry.tripFare, 9f);
        assertEquals(1, resolver.update(tripUri, change, null, null));
        assertEquals(9f, single(resolver.query(tripUri, null, null, null, null), Contract.TripEntry.tripFare), 0f);
        // Changing a trip through the provider leaves the period's stored earnings at 20, so the
        // provider does not recompute totals.
        assertEquals(20f, single(resolver.query(periodUri, null, null, null, null), Contract.PeriodEntry.periodEarnings), 0f);

        // Deleting the period also removes its trips, so none with its id remain.
        assertEquals(1, resolver.delete(periodUri, null, null));
        Cursor left = resolver.query(Contract.TripEntry.tripUri, null, Contract.TripEntry.periodId + "=?",
                new String[]{String.valueOf(periodId)}, null);
        assertEquals(0, left.getCount());
        left.close();
    }

    @Test
    public void providerRefusesUnknownAndUnsupportedUris() {
        Uri unknown = Uri.parse("content://" + Contract.authority + "/nothing");
        try {
            resolver.query(unknown, null, null, null, null);
            // AssertionError is not an IllegalArgumentException, so it escapes the catch and fails
            // the test.
            throw new AssertionError("query of an unknown URI was accepted");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        try {
            // Delete through the trip collection URI is refused. Deletions go through item URIs,
            // as with the period above.
            resolver.delete(Contract.TripEntry.tripUri, null, null);
            throw new AssertionError("delete through the trip collection was accepted");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        ContentValues values = new ContentValues();
        values.put(Contract.CategoryEntry.categoryName, "Y");
        try {
            resolver.update(Contract.CategoryEntry.categoryUri, values, null, null);
            throw new AssertionError("update through the category collection was accepted");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
