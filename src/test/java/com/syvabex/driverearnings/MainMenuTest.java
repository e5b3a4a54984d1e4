package com.syvabex.driverearnings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.google.firebase.auth.FirebaseAuth;
import com.syvabex.driverearnings.data.Contract.PeriodEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private int periodCount() {
        try (Cursor cursor = app.getContentResolver().query(PeriodEntry.periodUri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** Signs in on the sign-in screen the main screen opened and hands its result back. */
    private void signIn(MainActivity main, int requestCode) {
        org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, login.requestCode);
        Activity signIn = Robolectric.buildActivity(com.firebase.ui.auth.SignInActivity.class, login.intent).setup().get();
        android.view.ViewGroup form = (android.view.ViewGroup) ((android.view.ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        ((android.widget.EditText) form.getChildAt(0)).setText("backup@example.com");
        form.getChildAt(2).performClick();
        shadowOf(main).receiveResult(login.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backupThenRestoreBringsBackADeletedPeriod() {
        ContentValues period = new ContentValues();
        period.put(PeriodEntry.periodInProgress, 0);
        period.put(PeriodEntry.periodEarnings, 42f);
        Uri periodUri = app.getContentResolver().insert(PeriodEntry.periodUri, period);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.action_backup);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        signIn(main, 252);
        app.getContentResolver().delete(periodUri, null, null);
        assertEquals(0, periodCount());

        shadowOf(main).clickMenuItem(R.id.action_restore);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        signIn(main, 253);
        assertEquals(1, periodCount());
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void settingsListTheUnitsAndCurrenciesTheScreensRead() throws Exception {
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings_fragment);
        ListPreference distance = (ListPreference) fragment.findPreference(app.getString(R.string.settings_distance_unit_key));
        assertEquals("km", distance.getValue());
        assertEquals("Kilometers", distance.getSummary().toString());
        ListPreference currency = (ListPreference) fragment.findPreference(app.getString(R.string.settings_currency_key));
        for (int i = 0; i < 300 && !currency.isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("auto", currency.getEntryValues()[0].toString());
        assertEquals(currency.getEntryValues().length, currency.getEntries().length);
    }

    @Test
    public void premiumShowsItsPage() {
        Activity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        assertNotNull(premium.findViewById(android.R.id.content));
    }
}
