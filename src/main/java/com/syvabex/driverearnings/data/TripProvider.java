/*
 * Serves the period, trip and category tables from DbHelper to content resolvers. A static
 * UriMatcher turns each URI into one of the Contract codes, and query, insert, update, delete and
 * getType switch on that code to pick the table and, for id URIs, to build an _ID=? selection.
 * onCreate must run first, since it opens the writable database kept in a field that insert,
 * update and delete use; query asks the helper on each call instead. Changes notify observers of
 * the URI, and query registers its cursor on the requested URI. Deleting periods also deletes
 * their trips.
 */
package com.syvabex.driverearnings.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class TripProvider extends ContentProvider {

    public static final String TAG = TripProvider.class.getSimpleName();
    /**
     * Unmatched URIs give NO_MATCH, which falls to the default branch of every switch and throws
     * there.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private DbHelper dbHelper;
    /**
     * Opened in onCreate and replaced by reopenDatabase; every insert, update and delete path
     * writes through it.
     */
    private SQLiteDatabase database;

    static {
        // '#' matches one numeric segment only, so period/7 gives PERIOD_BY_ID while period/abc or
        // period/7/x match nothing.
        uriMatcher.addURI(Contract.authority, "period", Contract.PERIODS);
        uriMatcher.addURI(Contract.authority, "period/#", Contract.PERIOD_BY_ID);
        uriMatcher.addURI(Contract.authority, "trip", Contract.TRIPS);
        uriMatcher.addURI(Contract.authority, "trip/#", Contract.TRIP_BY_ID);
        uriMatcher.addURI(Contract.authority, "category", Contract.CATEGORIES);
        uriMatcher.addURI(Contract.authority, "category/#", Contract.CATEGORY_BY_ID);
    }

    /**
     * SQLiteDatabase.insert reports failure as -1, which is logged and returned as null. On
     * success, observers of the table URI are notified, and the result is that URI with the new id
     * appended; row 12 inserted through trip gives trip/12.
     */
    private Uri insertCategory(Uri uri, ContentValues values) {
        long id = database.insert(Contract.CategoryEntry.table, null, values);
        if (id == -1) {
            Log.e(TAG, "Failed to insert row for " + uri);
            return null;
        } else {
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(uri, id);
        }
    }

    /**
     * Same steps as insertCategory, on the period table.
     */
    private Uri insertPeriod(Uri uri, ContentValues values) {
        long id = database.insert(Contract.PeriodEntry.table, null, values);
        if (id == -1) {
            Log.e(TAG, "Failed to insert row for " + uri);
            return null;
        } else {
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(uri, id);
        }
    }

    /**
     * Same steps as insertCategory, on the trip table.
     */
    private Uri insertTrip(Uri uri, ContentValues values) {
        long id = database.insert(Contract.TripEntry.table, null, values);
        if (id == -1) {
            Log.e(TAG, "Failed to insert row for " + uri);
            return null;
        } else {
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(uri, id);
        }
    }

    /**
     * Removes every trip whose period_id equals id and tells the trips' observers. Called before
     * the period row itself is deleted.
     */
    private void deleteTripsForPeriod(long id, SQLiteDatabase db) {
        String selection = Contract.TripEntry.periodId + "=?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        db.delete(Contract.TripEntry.table, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(Contract.TripEntry.tripUri, null);
    }

    /**
     * Each update helper passes its selection straight to the table; update calls them only for id
     * URIs, after replacing the caller's selection with an _ID match.
     */
    private int updateCategory(ContentValues values, String selection, String[] selectionArgs) {
        return database.update(Contract.CategoryEntry.table, values, selection, selectionArgs);
    }

    private int updatePeriod(ContentValues values, String selection, String[] selectionArgs) {
        return database.update(Contract.PeriodEntry.table, values, selection, selectionArgs);
    }

    private int updateTrip(ContentValues values, String selection, String[] selectionArgs) {
        return database.update(Contract.TripEntry.table, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        int rowsDeleted;
        switch (match) {
            case Contract.PERIODS:
                // The selection is ignored here: every period and every trip is deleted, and only
                // the period count is returned. Trip observers are notified here because the
                // notification at the end covers only this URI.
                rowsDeleted = database.delete(Contract.PeriodEntry.table, null, null);
                database.delete(Contract.TripEntry.table, null, null);
                getContext().getContentResolver().notifyChange(Contract.TripEntry.tripUri, null);
                break;
            case Contract.PERIOD_BY_ID:
                // Trips are removed first, then the period. rowsDeleted counts only the period
                // row, so observers of the period are notified only if that row existed.
                long id = ContentUris.parseId(uri);
                deleteTripsForPeriod(id, database);
                selection = Contract.PeriodEntry._ID + "=?";
                selectionArgs = new String[]{String.valueOf(id)};
                rowsDeleted = database.delete(Contract.PeriodEntry.table, selection, selectionArgs);
                break;
            // Categories and trips can be deleted only by id; their table URIs fall to the default
            // branch and throw.
            case Contract.CATEGORY_BY_ID:
                selection = Contract.CategoryEntry._ID + "=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                rowsDeleted = database.delete(Contract.CategoryEntry.table, selection, selectionArgs);
                break;
            case Contract.TRIP_BY_ID:
                selection = Contract.TripEntry._ID + "=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                rowsDeleted = database.delete(Contract.TripEntry.table, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Deletion is not supported for " + uri);
        }
        // Nothing is notified when no row matched; deleting a trip id that does not exist returns
        // 0 silently.
        if (rowsDeleted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    /**
     * Closes the current helper, opens a fresh one and replaces the database field that writes
     * use. query picks up the new helper, because it goes through dbHelper on each call.
     */
    public void reopenDatabase() {
        dbHelper.close();
        dbHelper = new DbHelper(getContext());
        database = dbHelper.getWritableDatabase();
    }

    @Override
    public String getType(Uri uri) {
        int match = uriMatcher.match(uri);
        switch (match) {
            case Contract.PERIODS:
                return Contract.MIME_TYPE_DIR_PERIOD;
            case Contract.PERIOD_BY_ID:
                return Contract.MIME_TYPE_ITEM_PERIOD;
            case Contract.TRIPS:
                return Contract.MIME_TYPE_DIR_TRIP;
            case Contract.TRIP_BY_ID:
                return Contract.MIME_TYPE_ITEM_TRIP;
            case Contract.CATEGORIES:
                return Contract.MIME_TYPE_DIR_CATEGORY;
            case Contract.CATEGORY_BY_ID:
                return Contract.MIME_TYPE_ITEM_CATEGORY;
            default:
                // Unknown URIs throw IllegalStateException here, unlike the
                // IllegalArgumentException thrown by the other methods.
                throw new IllegalStateException("Unknown URI" + uri + " with match " + match);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the three table URIs accept inserts; an id URI such as trip/5 throws.
        int match = uriMatcher.match(uri);
        switch (match) {
            case Contract.PERIODS:
                return insertPeriod(uri, values);
            case Contract.TRIPS:
                return insertTrip(uri, values);
            case Contract.CATEGORIES:
                return insertCategory(uri, values);
            default:
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DbHelper(getContext());
        // Opening the database here makes DbHelper run onCreate or onUpgrade when the provider
        // starts, before any request is handled.
        database = dbHelper.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor;
        int match = uriMatcher.match(uri);
        switch (match) {
            case Contract.PERIODS:
                cursor = db.query(Contract.PeriodEntry.table, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case Contract.PERIOD_BY_ID:
                // Id URIs discard the caller's selection and arguments: trip/42 becomes _ID=? with
                // argument 42, while projection and sortOrder still apply.
                selection = Contract.PeriodEntry._ID + "=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                cursor = db.query(Contract.PeriodEntry.table, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case Contract.TRIPS:
                cursor = db.query(Contract.TripEntry.table, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case Contract.TRIP_BY_ID:
                selection = Contract.TripEntry._ID + "=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                cursor = db.query(Contract.TripEntry.table, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case Contract.CATEGORIES:
                cursor = db.query(Contract.CategoryEntry.table, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case Contract.CATEGORY_BY_ID:
                selection = Contract.CategoryEntry._ID + "=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                cursor = db.query(Contract.CategoryEntry.table, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);
        }
        // Ties the cursor to change notifications on the exact URI that was queried.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // An empty ContentValues returns 0 before the URI is matched, so even an unsupported URI
        // does not throw in that case.
        int count = values.size();
        if (count == 0) {
            return 0;
        }
        int rowsUpdated;
        int match = uriMatcher.match(uri);
        switch (match) {
            case Contract.CATEGORY_BY_ID:
                selection = Contract.CategoryEntry._ID + "=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                rowsUpdated = updateCategory(values, selection, selectionArgs);
                break;
            case Contract.PERIODS:
                // Table URIs update every row that matches the caller's selection; a null
                // selection updates every row in the table.
                rowsUpdated = database.update(Contract.PeriodEntry.table, values, selection, selectionArgs);
                break;
            case Contract.PERIOD_BY_ID:
                selection = Contract.PeriodEntry._ID + "=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                rowsUpdated = updatePeriod(values, selection, selectionArgs);
                break;
            case Contract.TRIPS:
                rowsUpdated = database.update(Contract.TripEntry.table, values, selection, selectionArgs);
                break;
            case Contract.TRIP_BY_ID:
                selection = Contract.TripEntry._ID + "=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                rowsUpdated = updateTrip(values, selection, selectionArgs);
                break;
            // CATEGORIES is absent from this switch, so categories can be updated only by id.
            default:
                throw new IllegalArgumentException("Update is not supported for " + uri);
        }
        if (rowsUpdated > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }
}
