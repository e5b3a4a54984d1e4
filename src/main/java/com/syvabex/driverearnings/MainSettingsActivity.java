/*
 * Shows the app settings screen, whose preference fragment keeps each preference's summary equal
 * to its chosen value. When the fragment is created it binds the time format, distance unit,
 * volume unit and filtering option preferences. Binding registers the fragment as change listener
 * and runs the listener once with the stored value. The currency list is built off the main
 * thread: the preference is disabled, a background task fills its entries from a fixed locale
 * list, and on completion the fragment binds and re-enables it, but only if the fragment is still
 * added.
 */
package com.syvabex.driverearnings;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import java.lang.ref.WeakReference;
import java.util.Currency;
import java.util.Locale;

public class MainSettingsActivity extends AppCompatActivity {

    /**
     * Back goes up to the parent activity through NavUtils instead of simply finishing this one.
     */
    @Override
    public void onBackPressed() {
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_settings);
    }

    public static class MainPreferenceFragment extends PreferenceFragment implements
            Preference.OnPreferenceChangeListener {

        /**
         * Calling the listener by hand with the stored string, or an empty string when nothing is
         * stored, sets the summary at start-up, before the user changes anything.
         */
        private void bindPreference(Preference preference) {
            preference.setOnPreferenceChangeListener(this);
            onPreferenceChange(
                    preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_main);

            Preference timePreference = findPreference(getString(
                    R.string.settings_time_format_key));
            bindPreference(timePreference);

            Preference distancePreference = findPreference(getString(
                    R.string.settings_distance_unit_key));
            bindPreference(distancePreference);

            Preference volumePreference = findPreference(getString(
                    R.string.settings_volume_unit_key));
            bindPreference(volumePreference);

            /*
             * Set an async task to create available currencies.
             * Bind updated preference after the task is completed
             */
            ListPreference currencyPreference = (ListPreference) findPreference(getString(
                    R.string.settings_currency_key));
            // It stays disabled until onPostExecute binds and enables it, so it cannot be opened
            // while its entries are still being built.
            currencyPreference.setEnabled(false);
            // The fragment is passed so the task can read string resources and call bindPreference
            // when it finishes.
            new CurrencyListTask(this).execute(currencyPreference);

            Preference filteringOptionPreference = findPreference(getString(
                    R.string.settings_filtering_option_key));
            bindPreference(filteringOptionPreference);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String stringValue = newValue.toString();
            /*
             * Show the selected entry
             */
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // For list preferences the summary shows the readable entry that matches the
                // value, not the raw value. A value that matches no entry (index below zero)
                // leaves the summary as it was, but the change is still accepted.
                int selectedOptionIndex = listPreference.findIndexOfValue(stringValue);
                if (selectedOptionIndex < 0) {
                    return true;
                }
                CharSequence[] entries = listPreference.getEntries();
                preference.setSummary(entries[selectedOptionIndex]);
            } else {
                preference.setSummary(stringValue);
            }
            // Returning true lets the preference save the new value.
            return true;
        }

        /*
         * An AsyncTask is used for loading the list of available localized currencies
         */
        private static class CurrencyListTask extends AsyncTask<ListPreference,
                Void,
                ListPreference> {
            /*
             * Holds weak reference to the preference fragment
             */
            private final WeakReference<Fragment> fragmentRef;

            /**
             * A weak reference keeps a pending task from holding on to a fragment that has been
             * destroyed.
             */
            CurrencyListTask(Fragment fragment) {
                fragmentRef = new WeakReference<Fragment>(fragment);
            }

            @Override
            protected ListPreference doInBackground(ListPreference... listPreferences) {
                ListPreference currencyPreference = listPreferences[0];
                // A fragment that is gone or detached by now, e.g. after a rotation, has no
                // strings to give; its new instance runs a task of its own.
                Fragment fragment = fragmentRef.get();
                if (fragment == null || !fragment.isAdded()) {
                    return null;
                }
                /*
                 * The language and country codes of the locales to retrieve currency from
                 */
                String[] localeList = {
                        "es-AR", "en-AU", "zh-AU", "de-AT", "az-AZ", "ru-AZ", "ar-BH", "en-BD",
                        "ru-BY", "fr-BE", "nl-BE", "es-BO", "pt-BR", "en-CA", "es-CL", "zh-CN",
                        "es-CO", "es-CR", "hr-HR", "cs-CZ", "ru-CZ", "da-DK", "es-DO", "ar-EG",
                        "es-SV", "et-EE", "ru-EE", "fi-FI", "fr-FR", "de-DE", "en-GH", "el-GR",
                        "es-GT", "zh-HK", "hu-HU", "hi-IN", "id-ID", "en-IE", "he-IL", "it-IT",
                        "ja-JP", "zh-JP", "ar-JO", "ru-KZ", "sw-KZ", "en-KE", "ko-KR", "zh-KR",
                        "ar-LB", "lt-LT", "ru-LT", "zh-MO", "ms-MY", "zh-MY", "es-MX", "ar-MA",
                        "fr-MA", "nl-NL", "en-NZ", "en-NG", "nb-NO", "pl-NO", "ur-PK", "es-PA",
                        "es-PE", "tl-PH", "pl-PL", "pt-PT", "ar-QA", "ro-RO", "ru-RU", "ar-SA",
                        "en-SG", "zh-SG", "sk-SK", "en-ZA", "es-ES", "en-LK", "sv-SE", "fr-CH",
                        "de-CH", "zh-TW", "en-TZ", "th-TH", "en-TT", "tr-TR", "en-UG", "uk-UA",
                        "ru-UA", "ar-AE", "en-GB", "en-US", "es-US", "zh-US", "es-UY",
                        "vi-VN"
                };
                // Both arrays have one slot more than the locale list, for the automatic option at
                // index 0. index points at the next free slot and moves on only after an entry and
                // its value have both been written, so the two arrays stay aligned.
                int count = localeList.length;
                int index = 0;
                /*
                 * Initialize the list of entries by adding '(default)' option
                 */
                CharSequence[] entryArray = new CharSequence[count + 1];
                CharSequence[] valueArray = new CharSequence[count + 1];

                entryArray[index] = fragment.
                        getString(R.string.settings_currency_auto_label);
                valueArray[index++] = fragment.
                        getString(R.string.settings_currency_auto_value);

                for (int i = 0; i < count; i++) {
                    String localeItem = localeList[i];
                    try {
                        String language, country;

                        // Each item has the form two-letter language, hyphen, country. For example
                        // 'de-AT' gives language 'de' (characters 0 and 1) and country 'AT' (from
                        // character 3 on).
                        language = localeItem.substring(0, 2);      // e.g. 'en-GB' -> 'en'
                        country = localeItem.substring(3);          // e.g. 'en-GB' -> 'GB'

                        Locale locale = new Locale(language, country);
                        // Currency.getInstance throws for a country with no supported currency.
                        // The catch below then skips that locale, and no slot is used for it.
                        Currency currency = Currency.getInstance(locale);

                        // The label is the country name in its own locale, a tab, then the
                        // currency symbol in brackets. For example, 'en-GB' gives a label such as
                        // 'United Kingdom (£)'. The stored value stays the raw locale string.
                        entryArray[index] = String.format("%s\t(%s)",
                                locale.getDisplayCountry(locale),
                                currency.getSymbol(locale));
                        valueArray[index++] = localeItem;

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                currencyPreference.setEntries(entryArray);
                currencyPreference.setEntryValues(valueArray);
                return currencyPreference;
            }

            @Override
            protected void onPostExecute(ListPreference preference) {
                Fragment fragment = fragmentRef.get();
                // A null preference means the fragment was already gone when the background work
                // started. The fragment is checked again because it may have been detached while
                // that work ran.
                if (preference == null || fragment == null || !fragment.isAdded()) {
                    return;
                }
                ((MainPreferenceFragment) fragment).bindPreference(preference);
                preference.setEnabled(true);
            }
        }
    }

}
