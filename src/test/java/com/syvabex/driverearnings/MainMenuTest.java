/*
 * Exercises what MainActivity's menu and the settings screen open. This covers backup and restore
 * through a sign-in screen, the unit and currency lists, the rate reminder, the premium page, the
 * pickup heatmap with a stubbed geocoder, and activity settings saved without a period. Periods
 * are seeded straight into the provider. Each started activity is caught from the main screen's
 * shadow, built by hand from the captured intent, and its result is handed back with receiveResult
 * before the outcome is read.
 */
package com.syvabex.driverearnings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.syvabex.driverearnings.data.Contract.PeriodEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Places every tapped point in Springfield, at (5, 6), and tells whether it was asked on the main thread. */
    @Implements(Geocoder.class)
    public static class SpringfieldGeocoder {
        /**
         * Set with |=, so a single main-thread call keeps it true.
         */
        static boolean askedOnMainThread;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            askedOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
            // The reverse lookup gives only a locality, and the forward lookup below gives only
            // coordinates.
            Address address = new Address(Locale.ENGLISH);
            address.setLocality("Springfield");
            return Collections.singletonList(address);
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            askedOnMainThread |= Looper.myLooper() == Looper.getMainLooper();
            Address place = new Address(Locale.ENGLISH);
            place.setLatitude(5);
            place.setLongitude(6);
            return Collections.singletonList(place);
        }
    }

    /**
     * Counts every period row in the provider.
     */
    private int periodCount() {
        try (Cursor cursor = app.getContentResolver().query(PeriodEntry.periodUri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** Signs in on the sign-in screen the main screen opened and hands its result back. */
    private void signIn(MainActivity main, int requestCode) {
        // The request code tells which flow, backup or restore, asked to sign in.
        org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, login.requestCode);
        Activity signIn = Robolectric.buildActivity(com.firebase.ui.auth.SignInActivity.class, login.intent).setup().get();
        android.view.ViewGroup form = (android.view.ViewGroup) ((android.view.ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        // Clicks the third child of the sign-in form, which finishes the screen with its result.
        form.getChildAt(2).performClick();
        shadowOf(main).receiveResult(login.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        // Lets the main screen act on the returned sign-in result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search returning the first EditText found, or null if there is none.
     */
    private static android.widget.EditText findEditText(android.view.View view) {
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void backupThenRestoreBringsBackADeletedPeriod() {
        ContentValues period = new ContentValues();
        // One finished period, so a count of one after restore means it came back.
        period.put(PeriodEntry.periodInProgress, 0);
        period.put(PeriodEntry.periodEarnings, 42f);
        Uri periodUri = app.getContentResolver().insert(PeriodEntry.periodUri, period);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.action_backup);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Signing in waits for the account's e-mail, which the sign-in screen then starts with.
        assertEquals(false, dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Entering the address enables the positive button clicked next.
        findEditText(dialog.getWindow().getDecorView()).setText("backup@example.com");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        signIn(main, 252);
        // The period is deleted after backup, so only restore can bring it back.
        app.getContentResolver().delete(periodUri, null, null);
        assertEquals(0, periodCount());

        shadowOf(main).clickMenuItem(R.id.action_restore);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        signIn(main, 253);
        assertEquals(1, periodCount());
        // Signs out so the signed-in account does not carry into other tests.
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void settingsListTheUnitsAndCurrenciesTheScreensRead() throws Exception {
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_fragment);
        ListPreference distance = (ListPreference) fragment.findPreference(app.getString(R.string.settings_distance_unit_key));
        // Defaults to km, shown as Kilometers.
        assertEquals("km", distance.getValue());
        assertEquals("Kilometers", distance.getSummary().toString());
        ListPreference currency = (ListPreference) fragment.findPreference(app.getString(R.string.settings_currency_key));
        // Polls for the currency list to become enabled, at most 300 rounds of idle plus a 10 ms
        // sleep.
        for (int i = 0; i < 300 && !currency.isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The first value is auto, and entries and values pair one to one.
        assertEquals("auto", currency.getEntryValues()[0].toString());
        assertEquals(currency.getEntryValues().length, currency.getEntries().length);

        // Left before the currencies are listed, the screen's task ends without them.
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is captured, not run, so the screen is destroyed before its task starts.
        // The tasks run afterwards, and the idle delivers their results to the destroyed screen;
        // the test passes if none of this throws.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        Robolectric.buildActivity(MainSettingsActivity.class).setup().pause().stop().destroy();
        for (Runnable task : tasks) task.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rateNowWithNoStoreAppClosesTheReminderForGood() {
        // A stored launch count of 6 makes the main screen show the rate reminder on start.
        app.getSharedPreferences("rate_reminder", 0).edit().putInt("launch_count", 6).apply();
        // With activity checks on, starting an intent that no installed activity handles throws,
        // so Rate now finds no store app.
        shadowOf(app).checkActivities(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("rate_reminder", 0).getBoolean("dont_show_again_2", false));
    }

    @Test
    public void premiumShowsItsPage() {
        // Only checks that the premium screen inflates its content.
        Activity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        assertNotNull(premium.findViewById(android.R.id.content));
    }

    @Test
    @Config(shadows = SpringfieldGeocoder.class)
    public void pickupHeatmapJoinsThePickupsOfTheListedPeriods() throws Exception {
        // Two periods' pickups as encoded polylines, two points and one point, which the heatmap
        // should join into three.
        for (String pickups : new String[]{
                com.google.maps.android.PolyUtil.encode(java.util.Arrays.asList(new LatLng(1, 2), new LatLng(3, -1))),
                com.google.maps.android.PolyUtil.encode(java.util.Collections.singletonList(new LatLng(2, 0)))}) {
            ContentValues period = new ContentValues();
            period.put(PeriodEntry.periodInProgress, 0);
            period.put(PeriodEntry.periodPickupLocations, pickups);
            app.getContentResolver().insert(PeriodEntry.periodUri, period);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The listed periods must be loaded before the pickups menu can gather them.
        Loaders.settle(main);
        shadowOf(main).clickMenuItem(R.id.action_pickups);
        Intent heatmap = shadowOf(main).getNextStartedActivity();
        assertEquals(3, com.google.maps.android.PolyUtil.decode(heatmap.getStringExtra("pickup_locations")).size());

        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, heatmap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        // One tile overlay. The camera bounds span the pickups: minimum latitude 1 of 1, 3 and 2,
        // and maximum longitude 2 of 2, -1 and 0.
        assertEquals(1, map[0].getTileOverlays().size());
        assertEquals(1, map[0].getCamera().getBounds().southwest.latitude, 1e-5);
        assertEquals(2, map[0].getCamera().getBounds().northeast.longitude, 1e-5);

        // A tap moves the camera to the tapped point's town, geocoded off the main thread.
        map[0].getOnMapClickListener().onMapClick(new LatLng(1, 1));
        // Polls up to 300 rounds for the camera to get a target, sleeping before each idle so
        // background work can post back.
        for (int i = 0; i < 300 && map[0].getCamera().getLatLng() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The camera lands on (5, 6), the point the stub's getFromLocationName returns.
        assertEquals(new LatLng(5, 6), map[0].getCamera().getLatLng());
        assertFalse(SpringfieldGeocoder.askedOnMainThread);
    }

    @Test
    public void activitySettingsWithoutAPeriodBecomeTheNextPeriodsValues() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_activity_settings);
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // No data uri: the settings are not tied to any period.
        assertEquals(null, request.intent.getData());
        ActivitySettingsDialog settings = Robolectric.buildActivity(ActivitySettingsDialog.class, request.intent).setup().get();
        ((android.widget.EditText) settings.findViewById(R.id.fuel_consumption)).setText("12.5");
        ((android.widget.EditText) settings.findViewById(R.id.fuel_price)).setText("1.8");
        // Saving finishes the dialog with a result that is handed to the main screen, which stores
        // the values in last_values.
        settings.findViewById(R.id.save_button).performClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        android.content.SharedPreferences last = app.getSharedPreferences("last_values", 0);
        assertEquals(12.5f, last.getFloat("last_fuel_consumption", 0f), 0.001f);
        assertEquals(1.8f, last.getFloat("last_fuel_price", 0f), 0.001f);
    }
}
