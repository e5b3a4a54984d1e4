/*
 * Drives app start and recording end to end: SplashActivity's upgrade migration, welcome screen
 * and prompt about an unfinished recording; MainActivity's period list under the saved filter; and
 * Start through its permission and category checks. It also covers LocationServiceGoogle with
 * QuickProgressActivity through trips, cancels, pauses, undo and period end, and TripEndedActivity
 * saving what the driver typed. State moves through the provider's period, trip and category rows
 * and the last_values preferences, where recording_active holds the running trip's id and 0 once
 * nothing runs. Time is moved with ShadowSystemClock, and the main looper is idled after clicks.
 */
package com.syvabex.driverearnings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.syvabex.driverearnings.data.Contract.CategoryEntry;
import com.syvabex.driverearnings.data.Contract.PeriodEntry;
import com.syvabex.driverearnings.data.Contract.TripEntry;
import com.syvabex.driverearnings.utils.LocationServiceGoogle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartAndRecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences the app keeps its running state in. Tests seed and read keys such as
     * recording_active, default_category_id and the location_service_last_* values through it.
     */
    private final SharedPreferences lastValues = app.getSharedPreferences("last_values", 0);

    /**
     * Inserts a closed period one hour long: the final time is start + 3,600,000 ms and the
     * duration 3600 s, with nothing set aside for fuel. Returns the new row's URI.
     */
    private Uri insertPeriod(long start, float earnings, int distance, int trips) {
        ContentValues values = new ContentValues();
        values.put(PeriodEntry.periodInProgress, 0);
        values.put(PeriodEntry.periodInitialTime, start);
        values.put(PeriodEntry.periodFinalTime, start + 3_600_000L);
        values.put(PeriodEntry.periodDuration, 3600);
        values.put(PeriodEntry.periodDistance, distance);
        values.put(PeriodEntry.periodEarnings, earnings);
        values.put(PeriodEntry.periodToFuel, 0f);
        values.put(PeriodEntry.periodNumberOfTrips, trips);
        return app.getContentResolver().insert(PeriodEntry.periodUri, values);
    }

    /**
     * Inserts a trip holding only its period id and fuel share; every other column is left to the
     * provider.
     */
    private Uri insertTrip(long periodId, float toFuel) {
        ContentValues values = new ContentValues();
        values.put(TripEntry.periodId, periodId);
        values.put(TripEntry.tripToFuel, toFuel);
        return app.getContentResolver().insert(TripEntry.tripUri, values);
    }

    /**
     * Reads one trip column as a float. Integer columns such as mode or times come back converted,
     * which is why tests compare them with values like 3f or 60f.
     */
    private float tripValue(long id, String column) {
        return periodValue(ContentUris.withAppendedId(TripEntry.tripUri, id), column);
    }

    /**
     * Works on any single-row URI despite its name; the assertion fails the test when the row is
     * missing.
     */
    private float periodValue(Uri uri, String column) {
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getFloat(0);
        }
    }

    /** Runs the splash's background migration and its delayed switch; returns the screen it opens. */
    private Intent runSplash(SplashActivity splash) throws InterruptedException {
        // Runs up to 200 rounds. Each round moves the main looper 100 ms of fake time, then sleeps
        // 10 ms of real time so the splash's background thread can progress, for at most 20 s of
        // looper time before failing.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(10);
        }
        throw new AssertionError("the splash opened no screen");
    }

    @Test
    public void splashMigratesFuelThenWelcomesOnceAndOpensMainAfter() throws Exception {
        // Version code 12 is stored before the splash runs; afterwards it reads 59, the value the
        // splash writes.
        lastValues.edit().putInt("last_version_code", 12).apply();
        // One period with no fuel share and two trips holding 1.5 and 2.0.
        Uri period = insertPeriod(System.currentTimeMillis(), 10f, 100, 1);
        insertTrip(ContentUris.parseId(period), 1.5f);
        insertTrip(ContentUris.parseId(period), 2.0f);

        Intent next = runSplash(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // The migration sums the trips' fuel shares into the period: 1.5 + 2.0 = 3.5.
        assertEquals(3.5f, periodValue(period, PeriodEntry.periodToFuel), 0.001f);
        assertEquals(59, lastValues.getInt("last_version_code", 0));

        // Start on the welcome screen opens MainActivity and stores show_welcome as false, so the
        // second splash run goes straight to MainActivity.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.welcome_start_button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertFalse(lastValues.getBoolean("show_welcome", true));

        next = runSplash(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashDiscardOfUnfinishedRecordingDeletesItsPeriod() throws Exception {
        Uri period = insertPeriod(System.currentTimeMillis(), 0f, 0, 0);
        Uri trip = insertTrip(ContentUris.parseId(period), 0f);
        // A non-zero recording_active holding the trip's id marks an unfinished recording, so the
        // splash shows its prompt.
        lastValues.edit().putLong("recording_active", ContentUris.parseId(trip)).apply();

        Robolectric.buildActivity(SplashActivity.class).setup();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button discards the recording: the period row is deleted and
        // recording_active is written as 0, not removed, which the -1 default below tells apart.
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor cursor = app.getContentResolver().query(period, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
        assertEquals(0L, lastValues.getLong("recording_active", -1));
    }

    @Test
    public void mainListShowsOnlyPeriodsInsideTheSavedFilterUntilItIsCleared() {
        long now = System.currentTimeMillis();
        // Two periods: 50 earned a day ago and 120 now, with distances 2500 and 6000.
        Uri low = insertPeriod(now - 86_400_000L, 50f, 2500, 2);
        insertPeriod(now, 120f, 6000, 4);
        // Fuel is shown, so the list and its filter both see the 50 left after fuel, not 110.
        ContentValues fuel = new ContentValues();
        fuel.put(PeriodEntry.periodToFuel, 60f);
        app.getContentResolver().update(low, fuel, null, null);
        // A lower earnings bound of 100 is saved before MainActivity opens, so only the 120 period
        // is listed.
        app.getSharedPreferences("filter_prefs", 0).edit().putFloat("filter_earnings_from", 100f).apply();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.main_period_list);
        // Waits for the loaders to deliver before counting rows.
        Loaders.settle(controller.get());
        assertEquals(1, list.getAdapter().getCount());
        // The averages that colour the rows: 120 over 60.00 distance units is 2 per unit.
        assertEquals(2f, controller.get().getTotals()[0], 0.001f);

        // FilterActivity is built on its own and reads the same filter_prefs the list used.
        ActivityController<FilterActivity> filter = Robolectric.buildActivity(FilterActivity.class).setup();
        // A bound left as a lone "." keeps the stored bound when the field loses focus.
        android.widget.EditText from = filter.get().findViewById(R.id.filter_earnings_from);
        String shown = from.getText().toString();
        from.requestFocus();
        from.setText(".");
        // Moving focus to the upper bound is what triggers the check on the lower one.
        filter.get().findViewById(R.id.filter_earnings_to).requestFocus();
        assertEquals(shown, from.getText().toString());
        assertEquals(100f, app.getSharedPreferences("filter_prefs", 0).getFloat("filter_earnings_from", 0f), 0f);
        // Clear all removes the saved bounds and finishes the filter screen.
        shadowOf(filter.get()).clickMenuItem(R.id.action_clear_all);
        assertTrue(filter.get().isFinishing());
        // Going through restart makes MainActivity reload, and with no bounds both periods are
        // listed.
        controller.pause().stop().restart().start().resume();
        Loaders.settle(controller.get());
        assertEquals(2, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        // Row 0 is the 120 period, formatted with the default currency format.
        assertEquals(java.text.NumberFormat.getCurrencyInstance().format(120f),
                ((TextView) row.findViewById(R.id.period_value_textview)).getText().toString());
        // The click opens PeriodActivity on the period URI built from the row's id.
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        Intent period = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PeriodActivity.class.getName(), period.getComponent().getClassName());
        assertEquals(ContentUris.withAppendedId(PeriodEntry.periodUri, list.getAdapter().getItemId(0)), period.getData());
    }

    @Test
    public void showEveryPeriodSettingListsThePeriodsOutsideTheFilter() {
        insertPeriod(System.currentTimeMillis(), 120f, 6000, 4);
        // A bound of 2000 leaves out the only period, yet the filtering_option "show" in the
        // default preferences still lists it.
        app.getSharedPreferences("filter_prefs", 0).edit().putFloat("filter_earnings_from", 2000f).apply();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("filtering_option", "show").apply();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Loaders.settle(main);
        assertEquals(1, ((ListView) main.findViewById(R.id.main_period_list)).getAdapter().getCount());
    }

    @Test
    public void aPeriodWithoutTripsShowsNoEarningsPerTrip() {
        insertPeriod(System.currentTimeMillis(), 120f, 6000, 4);
        insertPeriod(System.currentTimeMillis() - 86_400_000L, 10f, 0, 0);
        // value_to_view 6 makes each row show earnings per trip, as the "/trip" suffix below
        // confirms.
        lastValues.edit().putInt("value_to_view", 6).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Loaders.settle(main);
        ListView list = main.findViewById(R.id.main_period_list);
        // Row 1 is the period with 0 trips; its value is shown as 0 per trip, in red, rather than
        // as a division by zero.
        TextView value = list.getAdapter().getView(1, null, list).findViewById(R.id.period_value_textview);
        assertEquals(main.getCurrencyFormat().format(0) + "/trip", value.getText().toString());
        assertEquals(android.graphics.Color.rgb(200, 0, 0), value.getCurrentTextColor());
    }

    /**
     * A location carrying only a latitude and a longitude, under the provider name gps.
     */
    private static Location at(double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void recordingWithoutACategoryAsksForOneAndGoesOnInTheOneAdded() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no category at all, Start opens CategoriesActivity for a result, flagged
        // no_category_yet, and creates no period.
        main.findViewById(R.id.main_start_button).performClick();
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CategoriesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("no_category_yet", false));
        try (Cursor periods = app.getContentResolver().query(PeriodEntry.periodUri, null, null, null, null)) {
            assertEquals(0, periods.getCount());
        }

        // The picker adds a category, which is not made the default.
        CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class, next).setup().get();
        Loaders.settle(categories);
        ContentValues uberX = new ContentValues();
        uberX.put(CategoryEntry.categoryName, "UberX");
        app.getContentResolver().insert(CategoryEntry.categoryUri, uberX);
        categories.finish();
        // The permission is granted before the result arrives, so MainActivity goes on to record
        // instead of asking for it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(main).receiveResult(next, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
        assertEquals(QuickProgressActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The service intent's data is the new trip's URI; the trip takes the only category,
        // UberX.
        try (Cursor trip = app.getContentResolver().query(shadowOf(app).getNextStartedService().getData(),
                new String[]{TripEntry.tripCategoryName}, null, null, null)) {
            assertTrue(trip.moveToFirst());
            assertEquals("UberX", trip.getString(0));
        }
    }

    /** Category "X": base 2, minimum 5, 0.3 a minute, 1 a distance unit, with the given fees; made the default. */
    private void defaultCategory(float uberFee, float cancelFee) {
        ContentValues category = new ContentValues();
        category.put(CategoryEntry.categoryName, "X");
        category.put(CategoryEntry.categoryBaseFare, 2f);
        category.put(CategoryEntry.categoryMinFare, 5f);
        category.put(CategoryEntry.categoryPerMinute, 0.3f);
        category.put(CategoryEntry.categoryPerDistance, 1f);
        // A fee of -1 stands for an unset fee, as the test on unset fees uses it.
        category.put(CategoryEntry.categoryUberFee, uberFee);
        category.put(CategoryEntry.categoryCancelFee, cancelFee);
        Uri categoryUri = app.getContentResolver().insert(CategoryEntry.categoryUri, category);
        // Storing the id as default_category_id lets Start record without asking for a category.
        lastValues.edit().putLong("default_category_id", ContentUris.parseId(categoryUri)).apply();
    }

    /**
     * Set by runService; tests feed it locations, read its fare and check that it stopped itself.
     */
    private LocationServiceGoogle service;

    /** Starts the service that Start or Continue started, bound for the progress screen that it opened. */
    private void runService() {
        // Start or Continue must have opened the progress screen and started the service on the
        // trip that recording_active names.
        assertEquals(QuickProgressActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(ContentUris.parseId(serviceIntent.getData()), lastValues.getLong("recording_active", 0));
        // Robolectric does not start the service on its own, so it is created and given one start
        // command here.
        service = Robolectric.buildService(LocationServiceGoogle.class, serviceIntent).create().startCommand(0, 1).get();
        // Registers the binder so the progress screen's bindService connects to this very
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, LocationServiceGoogle.class), service.onBind(serviceIntent));
    }

    /** With the permission held, Start records in the default category; returns the progress screen. */
    private ActivityController<QuickProgressActivity> record() {
        // The permission is granted first, so Start records at once instead of asking for it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_start_button).performClick();
        runService();
        ActivityController<QuickProgressActivity> quick = Robolectric.buildActivity(QuickProgressActivity.class).setup();
        // Idling lets the progress screen's binding to the service complete.
        shadowOf(Looper.getMainLooper()).idle();
        return quick;
    }

    @Test
    public void startAsksForTheLocationPermissionAndRecordsOnceItIsAnswered() {
        defaultCategory(25f, 5f);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without the permission, Start starts no service and asks for fine location instead.
        main.findViewById(R.id.main_start_button).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The answer is delivered by hand with a granted result, which lets recording start.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        runService();
        // The service asked for updates: a GPS fix lands on the trip's path.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(1, 2));
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor trip = app.getContentResolver().query(ContentUris.withAppendedId(TripEntry.tripUri,
                lastValues.getLong("recording_active", 0)), new String[]{TripEntry.tripOnHoldPath}, null, null, null)) {
            assertTrue(trip.moveToFirst());
            // The path is stored as an encoded polyline; decoding it gives the one location
            // simulated.
            assertEquals(1, com.google.maps.android.PolyUtil.decode(trip.getString(0)).size());
        }
    }

    @Test
    public void unsetFeesCountAsZeroWhenTheRecordingPricesTrips() {
        defaultCategory(-1f, -1f);
        ActivityController<QuickProgressActivity> quick = record();
        // Cancel ends the first trip and moves recording_active to a new one, which is then read
        // as the completed trip.
        long canceled = lastValues.getLong("recording_active", 0);
        quick.get().findViewById(R.id.quick_cancel_button).performClick();
        long completed = lastValues.getLong("recording_active", 0);
        quick.get().findViewById(R.id.quick_pickup_button).performClick();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        // Ten minutes between pickup and end price the second trip.
        quick.get().findViewById(R.id.quick_trip_end_button).performClick();

        assertEquals(0f, tripValue(canceled, TripEntry.tripFare), 0f);
        // With the cancel fee unset, the canceled trip earns nothing.
        assertEquals(0f, tripValue(canceled, TripEntry.tripEarnings), 0f);
        // 2 + 0.3 x 10 = 5, with nothing to Uber.
        assertEquals(0f, tripValue(completed, TripEntry.tripToUber), 0f);
        assertEquals(5f, tripValue(completed, TripEntry.tripEarnings), 0.001f);
    }

    @Test
    public void aPauseKeepsItsLengthAsTheOnTripTimeAndStaysOutOfThePeriodsDuration() {
        defaultCategory(25f, 5f);
        ActivityController<QuickProgressActivity> quick = record();
        View pause = quick.get().findViewById(R.id.quick_pause_button);
        // The trip under way when the pause starts; the pause belongs to it until the pause ends.
        long trip = lastValues.getLong("recording_active", 0);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        pause.performClick();
        assertEquals(trip, lastValues.getLong("recording_active", 0));
        // Pickup is disabled while the pause runs.
        assertFalse(quick.get().findViewById(R.id.quick_pickup_button).isEnabled());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        pause.performClick();
        // Ending the pause gives the trip mode 3, records the minute before it as on-hold time (60
        // s) and the pause's two minutes as on-trip time (120 s). Recording then moves on to a new
        // trip.
        assertEquals(3f, tripValue(trip, TripEntry.tripMode), 0f);
        assertEquals(60f, tripValue(trip, TripEntry.tripOnHoldTime), 0f);
        assertEquals(120f, tripValue(trip, TripEntry.tripOnTripTime), 0f);
        assertTrue(lastValues.getLong("recording_active", 0) != trip);

        // Undo resumes the pause; it ends a minute later, and a minute on hold ends the period.
        quick.get().findViewById(R.id.quick_undo_button).performClick();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        pause.performClick();
        // The resumed pause adds one more minute: 120 + 60 = 180 s.
        assertEquals(180f, tripValue(trip, TripEntry.tripOnTripTime), 0f);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        quick.get().findViewById(R.id.quick_period_end_button).performClick();
        long periodId = (long) tripValue(trip, TripEntry.periodId);
        // Five minutes passed in all, 300 s, of which 180 s were pause, leaving a period duration
        // of 120 s.
        assertEquals(120f, periodValue(ContentUris.withAppendedId(PeriodEntry.periodUri, periodId), PeriodEntry.periodDuration), 0f);
    }

    @Test
    public void aPauseRunningWhenTheAppClosedComesBackPausedOnContinue() throws Exception {
        defaultCategory(25f, 5f);
        ActivityController<QuickProgressActivity> quick = record();
        long trip = lastValues.getLong("recording_active", 0);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // A minute on hold, then the pause starts.
        quick.get().findViewById(R.id.quick_pause_button).performClick();
        // The app closes two minutes into the pause, and the next start continues the recording.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        // The screen and service are torn down and the started services cleared, so runService
        // later sees only what Continue starts.
        quick.destroy();
        service.onDestroy();
        shadowOf(app).clearStartedServices();
        // The app's wall clock does not follow the test clock: the stored start becomes three minutes ago instead.
        Uri tripUri = ContentUris.withAppendedId(TripEntry.tripUri, trip);
        ContentValues start = new ContentValues();
        start.put(TripEntry.tripStartTime, System.currentTimeMillis() - 180_000L);
        app.getContentResolver().update(tripUri, start, null, null);
        // The splash finds recording_active set and asks what to do; the positive button continues
        // the recording.
        Robolectric.buildActivity(SplashActivity.class).setup();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runService();
        quick = Robolectric.buildActivity(QuickProgressActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The pause button offers to end the pause and pickup stays disabled: the pause came back
        // running.
        assertEquals(app.getString(R.string.quick_pause_end), ((TextView) quick.get().findViewById(R.id.quick_pause_button)).getText().toString());
        assertFalse(quick.get().findViewById(R.id.quick_pickup_button).isEnabled());

        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        quick.get().findViewById(R.id.quick_pause_button).performClick();
        assertEquals(3f, tripValue(trip, TripEntry.tripMode), 0f);
        assertEquals(60f, tripValue(trip, TripEntry.tripOnHoldTime), 0f);
        // On-hold time stays the 60 s before the pause, and the pause's 2 minutes before closing
        // plus 1 after give 180 s.
        assertEquals(180f, tripValue(trip, TripEntry.tripOnTripTime), 0f);
    }

    @Test
    public void sharedRecordingMarksTheDriverOnlineUntilThePeriodEnds() {
        // Signed in and sharing, recording writes online as true to users/{uid}/data/connection,
        // and ending the period writes false.
        String uid = FirebaseAuth.getInstance().signIn("driver@recording.example", "Driver").getUid();
        try {
            lastValues.edit().putBoolean("share_activity", true).apply();
            defaultCategory(25f, 5f);
            ActivityController<QuickProgressActivity> quick = record();
            DocumentReference connection = FirebaseFirestore.getInstance().document("users/" + uid + "/data/connection");
            assertEquals(true, connection.get().getResult().getBoolean("online"));
            quick.get().findViewById(R.id.quick_period_end_button).performClick();
            assertEquals(false, connection.get().getResult().getBoolean("online"));
        } finally {
            FirebaseAuth.getInstance().signOut();
        }
    }

    @Test
    public void recordingPricesATripFromItsCategoryAndClosesThePeriod() {
        defaultCategory(25f, 5f);
        ActivityController<QuickProgressActivity> quick = record();
        Uri tripUri = ContentUris.withAppendedId(TripEntry.tripUri, lastValues.getLong("recording_active", 0));

        // The period line opens the running period's goal, which can update the recording's goal message.
        quick.get().findViewById(R.id.quick_period_values).performClick();
        // The goal screen receives activity_in_progress and the running period's URI, and it shows
        // its update button.
        Intent goal = shadowOf(quick.get()).getNextStartedActivity();
        assertTrue(goal.getBooleanExtra("activity_in_progress", false));
        GoalActivity goalScreen = Robolectric.buildActivity(GoalActivity.class, goal).setup().get();
        assertEquals(View.VISIBLE, goalScreen.findViewById(R.id.goal_update_button).getVisibility());
        assertEquals(tripValue(ContentUris.parseId(tripUri), TripEntry.periodId), ContentUris.parseId(goal.getData()), 0f);

        // A first location at the origin before pickup gives the trip distance its starting point.
        service.onLocation(at(0, 0));
        quick.get().findViewById(R.id.quick_pickup_button).performClick();
        // Ten minutes and about 5 km on trip: 2 + 0.3 x 10 + 1 x 5 = 10.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        // 0.0449661 degrees of longitude on the equator is about 5.0 km.
        service.onLocation(at(0, 0.0449661));
        assertEquals(10f, service.currentFare(), 0.05f);
        quick.get().findViewById(R.id.quick_trip_end_button).performClick();

        try (Cursor trip = app.getContentResolver().query(tripUri, null, null, null, null)) {
            trip.moveToFirst();
            assertEquals(0, trip.getInt(trip.getColumnIndexOrThrow(TripEntry.tripInProgress)));
            assertEquals(10f, trip.getFloat(trip.getColumnIndexOrThrow(TripEntry.tripFare)), 0.05f);
            // The fee of 25 takes 25 % of the fare: 0.25 x 10 = 2.5.
            assertEquals(2.5f, trip.getFloat(trip.getColumnIndexOrThrow(TripEntry.tripToUber)), 0.02f);
        }
        // The service leaves the ended trip's id and its duration of 600 s for TripEndedActivity
        // to read.
        assertEquals(ContentUris.parseId(tripUri), lastValues.getLong("location_service_last_trip_id", 0));
        assertEquals(600L, lastValues.getLong("location_service_last_duration", 0));
        assertEquals(TripEndedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Ending a trip starts a new one at once, so recording_active no longer names it.
        assertTrue(lastValues.getLong("recording_active", 0) != ContentUris.parseId(tripUri));
        // Undo brings the trip back and drops the one started after it; ending it again re-prices it.
        quick.get().findViewById(R.id.quick_undo_button).performClick();
        assertEquals(ContentUris.parseId(tripUri), lastValues.getLong("recording_active", 0));
        // Undo also sends intent_filter_undo as the latest broadcast.
        assertEquals("intent_filter_undo", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        // The trip brought back runs again: the period line counts only the trips that have ended.
        assertEquals("Period: $0.00 · 0 trips", ((TextView) quick.get().findViewById(R.id.quick_period_values)).getText().toString());
        quick.get().findViewById(R.id.quick_trip_end_button).performClick();

        // A minute on hold, then the period ends: the way home counts for time, not for trips.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        quick.get().findViewById(R.id.quick_period_end_button).performClick();
        // Ending the period returns to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(quick.get()).getNextStartedActivity().getComponent().getClassName());
        long periodId;
        try (Cursor trip = app.getContentResolver().query(tripUri, new String[]{TripEntry.periodId}, null, null, null)) {
            trip.moveToFirst();
            periodId = trip.getLong(0);
        }
        Uri period = ContentUris.withAppendedId(PeriodEntry.periodUri, periodId);
        assertEquals(0f, periodValue(period, PeriodEntry.periodInProgress), 0f);
        assertEquals(1f, periodValue(period, PeriodEntry.periodNumberOfTrips), 0f);
        // The duration is the 600 s trip plus the 60 s on hold after it: 660 s.
        assertEquals(660f, periodValue(period, PeriodEntry.periodDuration), 0f);
        // Period earnings are the fare less the fee: 10 - 2.5 = 7.5.
        assertEquals(7.5f, periodValue(period, PeriodEntry.periodEarnings), 0.05f);
        // recording_active is written as 0 once the period ends, not removed, as the -1 default
        // shows.
        assertEquals(0L, lastValues.getLong("recording_active", -1));
        // The service stopped itself when the period ended.
        assertNotNull(shadowOf(service).isStoppedBySelf() ? service : null);
    }

    @Test
    public void tripEndedSavesCashRiderAndNoteWhenLeft() {
        Uri period = insertPeriod(System.currentTimeMillis(), 0f, 0, 0);
        Uri trip = insertTrip(ContentUris.parseId(period), 0f);
        // Seeds the values TripEndedActivity reads: the ended trip's id, its price text, its surge
        // and its duration.
        lastValues.edit().putLong("location_service_last_trip_id", ContentUris.parseId(trip))
                .putString("location_service_last_price", "$12.00").putInt("location_service_last_surge", 15)
                .putLong("location_service_last_duration", 600L).apply();

        // A service created without a start command is enough to bind, and the screen connects to
        // it.
        LocationServiceGoogle service = Robolectric.buildService(LocationServiceGoogle.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, LocationServiceGoogle.class), service.onBind(new Intent()));
        ActivityController<TripEndedActivity> controller = Robolectric.buildActivity(TripEndedActivity.class).setup();
        TripEndedActivity screen = controller.get();
        // The fare field shows the stored price text as it is.
        assertEquals("$12.00", ((TextView) screen.findViewById(R.id.text_fare)).getText().toString());
        ((TextView) screen.findViewById(R.id.edit_cash)).setText("4.5");
        ((TextView) screen.findViewById(R.id.edit_rider)).setText("Ann");
        ((TextView) screen.findViewById(R.id.edit_note)).setText("airport");
        // Pausing the screen is what writes cash, rider and note to the trip.
        controller.pause();
        try (Cursor cursor = app.getContentResolver().query(trip,
                new String[]{TripEntry.tripCash, TripEntry.tripRiderName, TripEntry.tripNote}, null, null, null)) {
            cursor.moveToFirst();
            // The text "4.5" is saved as the number 4.5.
            assertEquals(4.5f, cursor.getFloat(0), 0.001f);
            assertEquals("Ann", cursor.getString(1));
            assertEquals("airport", cursor.getString(2));
        }
        // An emptied cash field saves a cash of 0.
        controller.resume();
        ((TextView) screen.findViewById(R.id.edit_cash)).setText("");
        controller.pause();
        try (Cursor cursor = app.getContentResolver().query(trip, new String[]{TripEntry.tripCash}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(0f, cursor.getFloat(0), 0f);
        }
        // The receipt menu item opens ReceiptActivity on this trip's URI.
        shadowOf(screen).clickMenuItem(R.id.action_receipt);
        Intent receipt = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        assertEquals(trip, receipt.getData());
    }
}
