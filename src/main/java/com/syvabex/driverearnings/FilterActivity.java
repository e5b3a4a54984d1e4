/*
 * Edits a set of trip filters and keeps them in a private SharedPreferences file named
 * filter_prefs, writing each change at once so the screen has nothing to save on exit. onCreate
 * maps numeric field IDs to preference keys, reads unit and currency settings from the default
 * preferences, then runs every setup method, which restores stored values into views and wires
 * listeners. Day and time fields open picker dialogs whose callbacks store millisecond values.
 * Numeric range fields are typed, and a shared focus listener and text watcher store them as
 * floats. Each group has a clear button that empties its views and keys.
 */
package com.syvabex.driverearnings;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Filter state lives in two places: fields that mirror the day, time, recent and weekday choices,
 * and the filter_prefs file, which is the only place the numeric range bounds are kept.
 */
public class FilterActivity extends AppCompatActivity {

    // Marker for "no value stored" in the filter preferences
    private static final long NO_NUMBER_VALUE = -58347L;
    /**
     * Same sentinel for the recent choice, read with getInt; changeRecent writes it back when no
     * chip is selected.
     */
    private static final int NO_INT = -58347;
    /**
     * Zero doubles as the "no view" ID because SparseIntArray.get returns 0 for a missing key, so
     * clearButtonIds.get on an unmapped field also yields NO_VIEW.
     */
    private static final int NO_VIEW = 0;

    private static final String FILTER_PREFERENCE = "filter_prefs";
    /**
     * Day-month-year pattern whose month name comes from the default locale.
     */
    private static final String DAY_EDITTEXT_FORMAT = "d MMM yyyy";

    /**
     * Numeric range keys hold floats, day and time keys hold longs, the recent key holds an int
     * and the week key holds a string.
     */
    private static final String RECENT_PREF_KEY = "filter_recent";
    private static final String WEEK_PREF_KEY = "filter_week";
    private static final String DAY_FROM_PREF_KEY = "filter_day_from";
    private static final String DAY_TO_PREF_KEY = "filter_day_to";
    private static final String INITIAL_TIME_FROM_PREF_KEY = "filter_initial_time_from";
    private static final String INITIAL_TIME_TO_PREF_KEY = "filter_initial_time_to";
    private static final String FINAL_TIME_FROM_PREF_KEY = "filter_final_time_from";
    private static final String FINAL_TIME_TO_PREF_KEY = "filter_final_time_to";
    private static final String EARNINGS_FROM_PREF_KEY = "filter_earnings_from";
    private static final String EARNINGS_TO_PREF_KEY = "filter_earnings_to";
    private static final String DISTANCE_FROM_PREF_KEY = "filter_distance_from";
    private static final String DISTANCE_TO_PREF_KEY = "filter_distance_to";
    private static final String DURATION_FROM_PREF_KEY = "filter_duration_from";
    private static final String DURATION_TO_PREF_KEY = "filter_duration_to";
    private static final String TRIPS_FROM_PREF_KEY = "filter_trips_from";
    private static final String TRIPS_TO_PREF_KEY = "filter_trips_to";
    private static final String AVERAGE_DIST_FROM_PREF_KEY = "filter_average_dist_from";
    private static final String AVERAGE_DIST_TO_PREF_KEY = "filter_average_dist_to";
    private static final String AVERAGE_HOUR_FROM_PREF_KEY = "filter_average_hour_from";
    private static final String AVERAGE_HOUR_TO_PREF_KEY = "filter_average_hour_to";
    private static final String AVERAGE_TRIP_FROM_PREF_KEY = "filter_average_trip_from";
    private static final String AVERAGE_TRIP_TO_PREF_KEY = "filter_average_trip_to";

    /**
     * Codes stored under RECENT_PREF_KEY; setupRecentFilter and changeRecent translate between
     * these codes and the chip view IDs.
     */
    private static final int RECENT_TODAY = 0;
    private static final int RECENT_WEEK = 1;
    private static final int RECENT_MONTH = 2;
    private static final int RECENT_7_DAYS = 3;
    private static final int RECENT_15_DAYS = 4;
    private static final int RECENT_30_DAYS = 5;

    // Day-of-week values as stored in the week filter string (Calendar numbering)
    private static final int WEEK_MONDAY = 2;
    private static final int WEEK_TUESDAY = 3;
    private static final int WEEK_WEDNESDAY = 4;
    private static final int WEEK_THURSDAY = 5;
    private static final int WEEK_FRIDAY = 6;
    private static final int WEEK_SATURDAY = 7;
    /**
     * Sunday is 1 as in Calendar, so every weekday is a single digit from 1 to 7 and the week
     * string needs no separators.
     */
    private static final int WEEK_SUNDAY = 1;

    /**
     * ID of the highlighted recent chip, or NO_VIEW when none is chosen.
     */
    private int recentViewId = NO_VIEW;
    /**
     * Chosen days as epoch milliseconds; the picker callback keeps the current time of day, so
     * these are not midnight values.
     */
    private long dayFrom = NO_NUMBER_VALUE, dayTo = NO_NUMBER_VALUE;
    /**
     * ID of the field whose picker was opened; set in the show methods and read in the apply
     * callbacks, and shared by the day filter and both time filters.
     */
    private int activeFieldId;
    /**
     * Times as epoch milliseconds on the date they were picked; the fields display only hours and
     * minutes.
     */
    private long initialTimeFrom = NO_NUMBER_VALUE, initialTimeTo = NO_NUMBER_VALUE;
    private long finalTimeFrom = NO_NUMBER_VALUE, finalTimeTo = NO_NUMBER_VALUE;
    private SharedPreferences prefs;
    /**
     * Picked weekdays as a string of Calendar digits; null means no weekday filter, while an empty
     * string means an active filter with every day deselected.
     */
    private String weekFilter;
    /**
     * Maps each numeric range EditText ID to its preference key; filled in onCreate before any
     * setup runs.
     */
    private SparseArray<String> prefKeysById;
    /**
     * Maps each range EditText ID to the clear button of its pair; filled by setupRangeFilter.
     */
    private SparseIntArray clearButtonIds;
    /**
     * Key of the range field that has focus, or empty when none does; the text watcher writes only
     * while this is set.
     */
    private String focusedPrefKey = "";
    private int focusedClearId = NO_VIEW;
    /**
     * Unit label appended to distance values and inserted into the average distance label.
     */
    private String distanceUnit;
    /**
     * Currency formatter used for every range value that is not distance, duration or trips.
     */
    private NumberFormat currencyFormat;

    /**
     * The listener to control focus
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // On focus gain the field swaps its formatted display for the raw stored float, so the
            // user edits a plain number.
            if (hasFocus) {
                // The key and clear ID are set before the text is replaced, so the clear and
                // append below both pass through the text watcher: the clear removes the stored
                // bound and the append writes the same value back.
                focusedPrefKey = prefKeysById.get(v.getId());
                focusedClearId = clearButtonIds.get(v.getId());
                float rawValue = prefs.getFloat(focusedPrefKey, NO_NUMBER_VALUE);
                if (rawValue != NO_NUMBER_VALUE) {
                    EditText editText = (EditText) v;
                    editText.getText().clear();
                    // Example: a bound of 12.5 shown as a currency string becomes the text 12.5,
                    // fully selected so typing replaces it.
                    editText.getText().append(String.valueOf(rawValue));
                    editText.selectAll();
                }
            } else {
                // The key is cleared first so that the reformatting setText below reaches the text
                // watcher with no key and is not parsed as input; text such as 1:30:00 or a
                // currency string would not parse.
                focusedPrefKey = "";
                focusedClearId = NO_VIEW;
                EditText editText = (EditText) v;
                String valueString = editText.getText().toString();
                // An empty field stays empty; its key was already removed by the watcher when the
                // text was erased while focused.
                if (!valueString.equals("")) {
                    // While focused, the field holds only what the user typed, so this parses that
                    // entry and not a formatted string. An entry that is no number, such as a lone
                    // ".", was never stored, so the field shows the stored bound, or nothing.
                    try {
                        float enteredValue = Float.parseFloat(valueString);
                        // Example: typing 2 into a trips field parses to 2.0, then shows as 2
                        // followed by the trips unit.
                        editText.setText(formatValue(v.getId(), enteredValue));
                    } catch (NumberFormatException e) {
                        float storedValue = prefs.getFloat(prefKeysById.get(v.getId()), NO_NUMBER_VALUE);
                        editText.setText(storedValue == NO_NUMBER_VALUE ? "" : formatValue(v.getId(), storedValue));
                    }
                }
            }
        }
    };

    /**
     * The listener to save value. We use it as listener for any "type" change of the EditText.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Returns while no range field has focus, which covers the setText calls made during
            // setup and on focus loss.
            if (focusedPrefKey.equals("")) {
                return;
            }
            String textValue = s.toString();
            // Erasing the field deletes the bound instead of storing zero, so an empty field reads
            // as unset.
            if (textValue.equals("")) {
                prefs.edit().remove(focusedPrefKey).apply();
            } else {
                // Text that is not a number, such as a lone minus sign, leaves the previously
                // stored bound in place; the stack trace is only printed.
                try {
                    prefs.edit().putFloat(focusedPrefKey, Float.parseFloat(textValue)).apply();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // The clear button is shown for any non-empty text, parseable or not.
                if (focusedClearId != NO_VIEW) {
                    View clearButton = findViewById(focusedClearId);
                    if (clearButton.getVisibility() != View.VISIBLE) {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * Removes both keys of one range pair in a single edit; both IDs are looked up in
     * prefKeysById.
     */
    private void clearRangePrefs(int idFrom, int idTo) {
        prefs.edit()
                .remove(prefKeysById.get(idFrom))
                .remove(prefKeysById.get(idTo))
                .apply();
    }

    /**
     * Set to null, not empty, so the next changeWeek tap starts a fresh filter and recolors every
     * day label.
     */
    private void clearWeekFilter() {
        weekFilter = null;
        prefs.edit().remove(WEEK_PREF_KEY).apply();
    }

    /**
     * Set the day filter view.
     */
    private void setupDayFilter() {
        EditText dayFromEditText = findViewById(R.id.filter_day_from);
        EditText dayToEditText = findViewById(R.id.filter_day_to);
        View dayClearButton = findViewById(R.id.filter_day_clear);
        // One formatter is shared by the restore code below and the picker callback through the
        // lambda.
        final SimpleDateFormat dayFormat = new SimpleDateFormat(DAY_EDITTEXT_FORMAT, Locale.getDefault());
        // Restores both bounds into the fields; the clear button shows if either bound exists.
        dayFrom = prefs.getLong(DAY_FROM_PREF_KEY, NO_NUMBER_VALUE);
        dayTo = prefs.getLong(DAY_TO_PREF_KEY, NO_NUMBER_VALUE);
        if (dayFrom != NO_NUMBER_VALUE) {
            dayFromEditText.setText(dayFormat.format(new Date(dayFrom)));
            dayClearButton.setVisibility(View.VISIBLE);
        }
        if (dayTo != NO_NUMBER_VALUE) {
            dayToEditText.setText(dayFormat.format(new Date(dayTo)));
            dayClearButton.setVisibility(View.VISIBLE);
        }
        // One date listener and one click listener serve both fields; the tapped field is told
        // apart later through activeFieldId.
        final DatePickerDialog.OnDateSetListener date = (view, year, month, day) ->
                applyPickedDate(dayFormat, dayClearButton, view, year, month, day);
        View.OnClickListener dateListener = view -> showDatePicker(date, view);
        dayFromEditText.setOnClickListener(dateListener);
        dayToEditText.setOnClickListener(dateListener);
        dayClearButton.setOnClickListener(view -> clearDayRange(dayFromEditText, dayToEditText, view));
    }

    /**
     * Set up all filters.
     */
    private void setupAllFilters() {
        // Every call reads prefs, and the range setups also need prefKeysById, clearButtonIds and
        // the formats, all of which onCreate prepares first.
        setupRecentFilter();
        setupDayFilter();
        setupWeekFilter();
        setupInitialTimeFilter();
        setupFinalTimeFilter();
        // Seven numeric pairs share the same typed entry handling; how each pair is displayed is
        // chosen by ID in formatValue.
        setupRangeFilter(R.id.filter_earnings_from, R.id.filter_earnings_to, R.id.filter_earnings_clear);
        setupRangeFilter(R.id.filter_distance_from, R.id.filter_distance_to, R.id.filter_distance_clear);
        setupRangeFilter(R.id.filter_duration_from, R.id.filter_duration_to, R.id.filter_duration_clear);
        setupRangeFilter(R.id.filter_trips_from, R.id.filter_trips_to, R.id.filter_trips_clear);
        setupRangeFilter(R.id.filter_average_dist_from, R.id.filter_average_dist_to, R.id.filter_average_dist_clear);
        setupRangeFilter(R.id.filter_average_hour_from, R.id.filter_average_hour_to, R.id.filter_average_hour_clear);
        setupRangeFilter(R.id.filter_average_trip_from, R.id.filter_average_trip_to, R.id.filter_average_trip_clear);
    }

    /**
     * Setup the final time filter.
     */
    private void setupFinalTimeFilter() {
        EditText timeFromEditText = findViewById(R.id.filter_final_time_from);
        EditText timeToEditText = findViewById(R.id.filter_final_time_to);
        View timeClearButton = findViewById(R.id.filter_final_time_clear);
        // H:mm gives a 24-hour display with no leading zero on the hour, e.g. 9:05, matching the
        // 24-hour picker.
        final SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
        finalTimeFrom = prefs.getLong(FINAL_TIME_FROM_PREF_KEY, NO_NUMBER_VALUE);
        finalTimeTo = prefs.getLong(FINAL_TIME_TO_PREF_KEY, NO_NUMBER_VALUE);
        if (finalTimeFrom != NO_NUMBER_VALUE) {
            timeFromEditText.setText(timeFormat.format(new Date(finalTimeFrom)));
            timeClearButton.setVisibility(View.VISIBLE);
        }
        if (finalTimeTo != NO_NUMBER_VALUE) {
            timeToEditText.setText(timeFormat.format(new Date(finalTimeTo)));
            timeClearButton.setVisibility(View.VISIBLE);
        }
        // As with days, one listener pair serves both fields and activeFieldId tells them apart.
        final TimePickerDialog.OnTimeSetListener time = (view, hour, minute) ->
                applyPickedFinalTime(timeFormat, timeClearButton, view, hour, minute);
        View.OnClickListener listener = view -> showFinalTimePicker(time, view);
        timeFromEditText.setOnClickListener(listener);
        timeToEditText.setOnClickListener(listener);
        timeClearButton.setOnClickListener(view -> clearFinalTimeRange(timeFromEditText, timeToEditText, view));
    }

    /**
     * Setup the initial time filter.
     */
    private void setupInitialTimeFilter() {
        EditText timeFromEditText = findViewById(R.id.filter_initial_time_from);
        EditText timeToEditText = findViewById(R.id.filter_initial_time_to);
        View timeClearButton = findViewById(R.id.filter_initial_time_clear);
        // Same flow as setupFinalTimeFilter, applied to the initial time fields, keys and mirror
        // fields.
        final SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
        initialTimeFrom = prefs.getLong(INITIAL_TIME_FROM_PREF_KEY, NO_NUMBER_VALUE);
        initialTimeTo = prefs.getLong(INITIAL_TIME_TO_PREF_KEY, NO_NUMBER_VALUE);
        if (initialTimeFrom != NO_NUMBER_VALUE) {
            timeFromEditText.setText(timeFormat.format(new Date(initialTimeFrom)));
            timeClearButton.setVisibility(View.VISIBLE);
        }
        if (initialTimeTo != NO_NUMBER_VALUE) {
            timeToEditText.setText(timeFormat.format(new Date(initialTimeTo)));
            timeClearButton.setVisibility(View.VISIBLE);
        }
        final TimePickerDialog.OnTimeSetListener time = (view, hour, minute) ->
                applyPickedInitialTime(timeFormat, timeClearButton, view, hour, minute);
        View.OnClickListener listener = view -> showInitialTimePicker(time, view);
        timeFromEditText.setOnClickListener(listener);
        timeToEditText.setOnClickListener(listener);
        timeClearButton.setOnClickListener(view -> clearInitialTimeRange(timeFromEditText, timeToEditText, view));
    }

    /**
     * Setup the recent filter view.
     */
    private void setupRecentFilter() {
        // A missing key returns NO_INT, and any code outside 0 to 5 matches no case, so
        // recentViewId stays NO_VIEW and nothing is highlighted.
        int checkIdPref = prefs.getInt(RECENT_PREF_KEY, NO_INT);
        switch (checkIdPref) {
            case RECENT_TODAY:
                recentViewId = R.id.filter_recent_today;
                break;
            case RECENT_WEEK:
                recentViewId = R.id.filter_recent_week;
                break;
            case RECENT_MONTH:
                recentViewId = R.id.filter_recent_month;
                break;
            case RECENT_7_DAYS:
                recentViewId = R.id.filter_recent_7_days;
                break;
            case RECENT_15_DAYS:
                recentViewId = R.id.filter_recent_15_days;
                break;
            case RECENT_30_DAYS:
                recentViewId = R.id.filter_recent_30_days;
                break;
        }
        View clearButton = findViewById(R.id.filter_recent_clear);
        if (recentViewId != NO_VIEW) {
            View recentView = findViewById(recentViewId);
            recentView.setBackgroundColor(ContextCompat.getColor(this, R.color.quickBackgroundValueActive));
            clearButton.setVisibility(View.VISIBLE);
        }
        // The listener is attached even while the button is hidden, so it works once changeRecent
        // shows it.
        clearButton.setOnClickListener(this::clearRecentFilter);
    }

    private void initFormats() {
        // Distance unit and currency come from the default app preferences, not from filter_prefs.
        SharedPreferences localPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        distanceUnit = localPrefs.getString(getString(R.string.settings_distance_unit_key),
                getString(R.string.settings_distance_unit_default));
        String currency = localPrefs.getString(getString(R.string.settings_currency_key),
                getString(R.string.settings_currency_default));
        if (currency == null) {
            currency = getString(R.string.settings_currency_default);
        }
        Locale currencyLocale;
        // The auto value follows the device locale; any other value is split into a language code
        // from its first two characters and a country code from the fourth character on, e.g.
        // de_DE gives language de and country DE.
        if (currency.equals(getString(R.string.settings_currency_auto_value))) {
            currencyLocale = Locale.getDefault();
        } else {
            currencyLocale = new Locale(currency.substring(0, 2), currency.substring(3));
        }
        currencyFormat = NumberFormat.getCurrencyInstance(currencyLocale);
    }

    /**
     * Setup filters that have "from" and "to" EditTexts.
     *
     * @param fromId  Resource ID for the "from" EditText.
     * @param toId    Resource ID for the "to" EditText.
     * @param clearId Resource ID for the "clear" View.
     */
    private void setupRangeFilter(int fromId, int toId, int clearId) {
        // Both fields of the pair point at the same clear button, so the text watcher can show it
        // from whichever field has focus.
        clearButtonIds.put(fromId, clearId);
        clearButtonIds.put(toId, clearId);
        EditText editTextFrom = findViewById(fromId);
        EditText editTextTo = findViewById(toId);
        View clearButton = findViewById(clearId);
        // getFloat with the sentinel as default; a stored bound shows formatted until the field
        // gains focus.
        float editTextFromValue = prefs.getFloat(prefKeysById.get(fromId), NO_NUMBER_VALUE);
        float editTextToValue = prefs.getFloat(prefKeysById.get(toId), NO_NUMBER_VALUE);
        if (editTextFromValue != NO_NUMBER_VALUE) {
            editTextFrom.setText(formatValue(editTextFrom.getId(), editTextFromValue));
            clearButton.setVisibility(View.VISIBLE);
        }
        if (editTextToValue != NO_NUMBER_VALUE) {
            editTextTo.setText(formatValue(editTextTo.getId(), editTextToValue));
            clearButton.setVisibility(View.VISIBLE);
        }
        // One shared focus listener and text watcher serve every range field; each finds the
        // field's key through its ID.
        editTextFrom.setOnFocusChangeListener(focusListener);
        editTextFrom.addTextChangedListener(textWatcher);
        editTextTo.setOnFocusChangeListener(focusListener);
        editTextTo.addTextChangedListener(textWatcher);
        // Clicks do nothing on these fields; entry happens through focus and typing, which the
        // focusable flags below allow.
        editTextFrom.setOnClickListener(null);
        editTextTo.setOnClickListener(null);
        editTextFrom.setFocusable(true);
        editTextFrom.setFocusableInTouchMode(true);
        editTextTo.setFocusable(true);
        editTextTo.setFocusableInTouchMode(true);
        clearButton.setOnClickListener(view -> clearRangeFilter(editTextFrom, editTextTo, view));
    }

    /**
     * Setup the week filter.
     */
    private void setupWeekFilter() {
        View clearButton = findViewById(R.id.filter_week_clear);
        ViewGroup group = findViewById(R.id.filter_week_group);
        weekFilter = prefs.getString(WEEK_PREF_KEY, null);
        if (weekFilter != null) {
            // An active filter, even one with no days, turns every label to the primary text
            // color; only chosen days get the active background.
            for (int i = 0; i < group.getChildCount(); ++i) {
                TextView textView = (TextView) group.getChildAt(i);
                textView.setTextColor(ContextCompat.getColor(this, R.color.primaryTextColor));
            }
            int colorButtonActive = ContextCompat.getColor(this, R.color.quickBackgroundValueActive);
            // Children run Monday to Sunday, so Calendar.MONDAY (2) minus 2 is index 0 and
            // SATURDAY (7) is index 5; SUNDAY is 1 and would give -1, hence the fixed index 6.
            if (weekFilter.contains(String.valueOf(WEEK_MONDAY))) {
                group.getChildAt(Calendar.MONDAY - 2).setBackgroundColor(colorButtonActive);
            }
            if (weekFilter.contains(String.valueOf(WEEK_TUESDAY))) {
                group.getChildAt(Calendar.TUESDAY - 2).setBackgroundColor(colorButtonActive);
            }
            if (weekFilter.contains(String.valueOf(WEEK_WEDNESDAY))) {
                group.getChildAt(Calendar.WEDNESDAY - 2).setBackgroundColor(colorButtonActive);
            }
            if (weekFilter.contains(String.valueOf(WEEK_THURSDAY))) {
                group.getChildAt(Calendar.THURSDAY - 2).setBackgroundColor(colorButtonActive);
            }
            if (weekFilter.contains(String.valueOf(WEEK_FRIDAY))) {
                group.getChildAt(Calendar.FRIDAY - 2).setBackgroundColor(colorButtonActive);
            }
            if (weekFilter.contains(String.valueOf(WEEK_SATURDAY))) {
                group.getChildAt(Calendar.SATURDAY - 2).setBackgroundColor(colorButtonActive);
            }
            // Sunday is the last child of the week group
            if (weekFilter.contains(String.valueOf(WEEK_SUNDAY))) {
                group.getChildAt(6).setBackgroundColor(colorButtonActive);
            }
            clearButton.setVisibility(View.VISIBLE);
        }
        clearButton.setOnClickListener(view -> clearWeekFilterViews(group, view));
    }

    private void applyPickedDate(SimpleDateFormat dayFormat, View dayClearButton, DatePicker view, int year, int month, int day) {
        // Starts from now and sets only the date fields, so the stored millis carry the current
        // time of day.
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.set(Calendar.YEAR, year);
        selectedDate.set(Calendar.MONTH, month);
        selectedDate.set(Calendar.DAY_OF_MONTH, day);
        // activeFieldId was set by showDatePicker when this dialog was opened.
        EditText currentEditText = findViewById(activeFieldId);
        currentEditText.setText(dayFormat.format(selectedDate.getTime()));
        // Only the bound for the tapped field is stored; the other keeps its value.
        switch (activeFieldId) {
            case R.id.filter_day_from:
                dayFrom = selectedDate.getTimeInMillis();
                prefs.edit().putLong(DAY_FROM_PREF_KEY, dayFrom).apply();
                break;
            case R.id.filter_day_to:
                dayTo = selectedDate.getTimeInMillis();
                prefs.edit().putLong(DAY_TO_PREF_KEY, dayTo).apply();
                break;
        }
        dayClearButton.setVisibility(View.VISIBLE);
    }

    private void showDatePicker(DatePickerDialog.OnDateSetListener dateSetListener, View view) {
        // Preselects the field's own bound, else the other bound, else today; e.g. opening the
        // "to" field with only "from" set starts on the from day.
        Calendar selectedDate = Calendar.getInstance();
        activeFieldId = view.getId();
        switch (activeFieldId) {
            case R.id.filter_day_from:
                if (dayFrom == NO_NUMBER_VALUE) {
                    if (dayTo != NO_NUMBER_VALUE) {
                        selectedDate.setTimeInMillis(dayTo);
                    }
                } else {
                    selectedDate.setTimeInMillis(dayFrom);
                }
                break;
            case R.id.filter_day_to:
                if (dayTo == NO_NUMBER_VALUE) {
                    if (dayFrom != NO_NUMBER_VALUE) {
                        selectedDate.setTimeInMillis(dayFrom);
                    }
                } else {
                    selectedDate.setTimeInMillis(dayTo);
                }
                break;
        }
        new DatePickerDialog(FilterActivity.this, dateSetListener, selectedDate.get(Calendar.YEAR),
                selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Empties both fields, the mirror fields and both keys, then hides the tapped clear button.
     */
    private void clearDayRange(EditText dayFromEditText, EditText dayToEditText, View view) {
        dayFromEditText.setText("");
        dayToEditText.setText("");
        resetDayRange();
        view.setVisibility(View.GONE);
    }

    private void clearFinalTimeRange(EditText timeFromEditText, EditText timeToEditText, View view) {
        timeFromEditText.setText("");
        timeToEditText.setText("");
        resetFinalTimeRange();
        view.setVisibility(View.GONE);
    }

    private void applyPickedFinalTime(SimpleDateFormat timeFormat, View timeClearButton, TimePicker view, int hour, int minute) {
        // Starts from now and sets only hour and minute, so the stored millis fall on today's date
        // with the current seconds.
        Calendar selectedTime = Calendar.getInstance();
        selectedTime.set(Calendar.HOUR_OF_DAY, hour);
        selectedTime.set(Calendar.MINUTE, minute);
        EditText currentEditText = findViewById(activeFieldId);
        currentEditText.setText(timeFormat.format(selectedTime.getTime()));
        switch (activeFieldId) {
            case R.id.filter_final_time_from:
                finalTimeFrom = selectedTime.getTimeInMillis();
                prefs.edit().putLong(FINAL_TIME_FROM_PREF_KEY, finalTimeFrom).apply();
                break;
            case R.id.filter_final_time_to:
                finalTimeTo = selectedTime.getTimeInMillis();
                prefs.edit().putLong(FINAL_TIME_TO_PREF_KEY, finalTimeTo).apply();
                break;
        }
        timeClearButton.setVisibility(View.VISIBLE);
    }

    private void showFinalTimePicker(TimePickerDialog.OnTimeSetListener timeSetListener, View view) {
        // Preselects the field's own time, else the other bound, else the current time.
        Calendar selectedTime = Calendar.getInstance();
        activeFieldId = view.getId();
        switch (activeFieldId) {
            case R.id.filter_final_time_from:
                if (finalTimeFrom == NO_NUMBER_VALUE) {
                    if (finalTimeTo != NO_NUMBER_VALUE) {
                        selectedTime.setTimeInMillis(finalTimeTo);
                    }
                } else {
                    selectedTime.setTimeInMillis(finalTimeFrom);
                }
                break;
            case R.id.filter_final_time_to:
                if (finalTimeTo == NO_NUMBER_VALUE) {
                    if (finalTimeFrom != NO_NUMBER_VALUE) {
                        selectedTime.setTimeInMillis(finalTimeFrom);
                    }
                } else {
                    selectedTime.setTimeInMillis(finalTimeTo);
                }
                break;
        }
        // The last argument selects a 24-hour picker, matching the H:mm display.
        TimePickerDialog timePickerDialog = new TimePickerDialog(
                FilterActivity.this,
                timeSetListener,
                selectedTime.get(Calendar.HOUR_OF_DAY),
                selectedTime.get(Calendar.MINUTE),
                true
        );
        timePickerDialog.show();
    }

    /**
     * Mirror of applyPickedFinalTime for the initial time bounds.
     */
    private void applyPickedInitialTime(SimpleDateFormat timeFormat, View timeClearButton, TimePicker view, int hour, int minute) {
        Calendar selectedTime = Calendar.getInstance();
        selectedTime.set(Calendar.HOUR_OF_DAY, hour);
        selectedTime.set(Calendar.MINUTE, minute);
        EditText currentEditText = findViewById(activeFieldId);
        currentEditText.setText(timeFormat.format(selectedTime.getTime()));
        switch (activeFieldId) {
            case R.id.filter_initial_time_from:
                initialTimeFrom = selectedTime.getTimeInMillis();
                prefs.edit().putLong(INITIAL_TIME_FROM_PREF_KEY, initialTimeFrom).apply();
                break;
            case R.id.filter_initial_time_to:
                initialTimeTo = selectedTime.getTimeInMillis();
                prefs.edit().putLong(INITIAL_TIME_TO_PREF_KEY, initialTimeTo).apply();
                break;
        }
        timeClearButton.setVisibility(View.VISIBLE);
    }

    private void showInitialTimePicker(TimePickerDialog.OnTimeSetListener timeSetListener, View view) {
        Calendar selectedTime = Calendar.getInstance();
        activeFieldId = view.getId();
        switch (activeFieldId) {
            case R.id.filter_initial_time_from:
                if (initialTimeFrom == NO_NUMBER_VALUE) {
                    if (initialTimeTo != NO_NUMBER_VALUE) {
                        selectedTime.setTimeInMillis(initialTimeTo);
                    }
                } else {
                    selectedTime.setTimeInMillis(initialTimeFrom);
                }
                break;
            case R.id.filter_initial_time_to:
                if (initialTimeTo == NO_NUMBER_VALUE) {
                    if (initialTimeFrom != NO_NUMBER_VALUE) {
                        selectedTime.setTimeInMillis(initialTimeFrom);
                    }
                } else {
                    selectedTime.setTimeInMillis(initialTimeTo);
                }
                break;
        }
        TimePickerDialog timePickerDialog = new TimePickerDialog(
                FilterActivity.this,
                timeSetListener,
                selectedTime.get(Calendar.HOUR_OF_DAY),
                selectedTime.get(Calendar.MINUTE),
                true
        );
        timePickerDialog.show();
    }

    private void clearInitialTimeRange(EditText timeFromEditText, EditText timeToEditText, View view) {
        timeFromEditText.setText("");
        timeToEditText.setText("");
        resetInitialTimeRange();
        view.setVisibility(View.GONE);
    }

    /**
     * resetRecentSelection restores the chip color and removes the key; the tapped clear button is
     * then hidden.
     */
    private void clearRecentFilter(View view) {
        resetRecentSelection();
        view.setVisibility(View.GONE);
    }

    private void clearRangeFilter(EditText fromEditText, EditText toEditText, View view) {
        fromEditText.setText("");
        toEditText.setText("");
        // Removes the keys by the fields' own IDs, so the pair must be registered in prefKeysById.
        clearRangePrefs(fromEditText.getId(), toEditText.getId());
        view.setVisibility(View.GONE);
    }

    /**
     * Returns every label to the text and background colors used when no weekday filter exists,
     * then drops the string and its key.
     */
    private void clearWeekFilterViews(ViewGroup group, View view) {
        for (int i = 0; i < group.getChildCount(); ++i) {
            TextView textView = (TextView) group.getChildAt(i);
            textView.setTextColor(ContextCompat.getColor(this, R.color.secondaryTextColor));
            textView.setBackgroundColor(ContextCompat.getColor(this, R.color.quickBackgroundValue));
        }
        clearWeekFilter();
        view.setVisibility(View.GONE);
    }

    /**
     * Builds display text for a stored float by field ID: distance with at most two decimals and
     * the unit, duration as hours turned into elapsed time, trips as a whole count, anything else
     * as currency.
     */
    private String formatValue(int id, float value) {
        String text;
        switch (id) {
            case R.id.filter_distance_from:
            case R.id.filter_distance_to:
                NumberFormat distanceFormat = NumberFormat.getInstance();
                distanceFormat.setMaximumFractionDigits(2);
                text = String.format(Locale.getDefault(), "%s %s", distanceFormat.format(value), distanceUnit);
                break;
            case R.id.filter_duration_from:
            case R.id.filter_duration_to:
                // The value is in hours: 1.5 gives 5400 seconds, which formatElapsedTime shows as
                // 1:30:00.
                long seconds = (long) (value * 3600f);
                text = DateUtils.formatElapsedTime(seconds);
                break;
            case R.id.filter_trips_from:
            case R.id.filter_trips_to:
                // The count is truncated, so 2.7 shows as 2, and the plural unit is used only
                // above one, so 0 and 1 take the singular.
                int valueInt = (int) value;
                int resourceString = valueInt > 1
                        ? R.string.unit_trips
                        : R.string.unit_trips_singular;
                String formatUnit = getString(resourceString);
                text = String.format(Locale.getDefault(), "%d %s", valueInt, formatUnit);
                break;
            default:
                // Covers earnings and the three average pairs.
                text = currencyFormat.format(value);
                break;
        }
        return text;
    }

    /**
     * Resets the mirror fields as well as the keys, so a later picker preselects today.
     */
    private void resetDayRange() {
        dayFrom = NO_NUMBER_VALUE;
        dayTo = NO_NUMBER_VALUE;
        prefs.edit()
                .remove(DAY_FROM_PREF_KEY)
                .remove(DAY_TO_PREF_KEY)
                .apply();
    }

    private void resetFinalTimeRange() {
        finalTimeFrom = NO_NUMBER_VALUE;
        finalTimeTo = NO_NUMBER_VALUE;
        prefs.edit()
                .remove(FINAL_TIME_FROM_PREF_KEY)
                .remove(FINAL_TIME_TO_PREF_KEY)
                .apply();
    }

    private void resetInitialTimeRange() {
        initialTimeFrom = NO_NUMBER_VALUE;
        initialTimeTo = NO_NUMBER_VALUE;
        prefs.edit()
                .remove(INITIAL_TIME_FROM_PREF_KEY)
                .remove(INITIAL_TIME_TO_PREF_KEY)
                .apply();
    }

    /**
     * Does nothing when no chip is selected, leaving the key as it is.
     */
    private void resetRecentSelection() {
        if (recentViewId != NO_VIEW) {
            findViewById(recentViewId).setBackgroundColor(ContextCompat.getColor(this, R.color.quickBackgroundValue));
            recentViewId = NO_VIEW;
            prefs.edit().remove(RECENT_PREF_KEY).apply();
        }
    }

    /**
     * Tapping the selected chip deselects it; tapping another moves the highlight. Either way the
     * new choice is stored at the end.
     */
    public void changeRecent(View view) {
        View clearView = findViewById(R.id.filter_recent_clear);
        if (view.getId() == recentViewId) {
            findViewById(recentViewId).setBackgroundColor(ContextCompat.getColor(this, R.color.quickBackgroundValue));
            recentViewId = NO_VIEW;
            clearView.setVisibility(View.GONE);
        } else {
            if (recentViewId != NO_VIEW) {
                findViewById(recentViewId).setBackgroundColor(ContextCompat.getColor(this, R.color.quickBackgroundValue));
            }
            recentViewId = view.getId();
            findViewById(recentViewId).setBackgroundColor(ContextCompat.getColor(this, R.color.quickBackgroundValueActive));
            clearView.setVisibility(View.VISIBLE);
        }

        // Maps chip IDs back to codes; NO_VIEW maps to NO_INT, so a deselection stores the
        // sentinel rather than removing the key, and setupRecentFilter later finds no match for
        // it.
        SparseIntArray lookup = new SparseIntArray(7);
        lookup.put(NO_VIEW, NO_INT);
        lookup.put(R.id.filter_recent_today, RECENT_TODAY);
        lookup.put(R.id.filter_recent_week, RECENT_WEEK);
        lookup.put(R.id.filter_recent_month, RECENT_MONTH);
        lookup.put(R.id.filter_recent_7_days, RECENT_7_DAYS);
        lookup.put(R.id.filter_recent_15_days, RECENT_15_DAYS);
        lookup.put(R.id.filter_recent_30_days, RECENT_30_DAYS);
        prefs.edit().putInt(RECENT_PREF_KEY, lookup.get(recentViewId)).apply();
    }

    /**
     * Toggles the tapped weekday. A first tap when no filter exists starts an empty one, recolors
     * every label and shows the clear button.
     */
    public void changeWeek(View view) {
        ViewGroup parent = findViewById(R.id.filter_week_group);
        if (weekFilter == null) {
            weekFilter = "";
            for (int i = 0; i < parent.getChildCount(); ++i) {
                TextView child = (TextView) parent.getChildAt(i);
                child.setTextColor(ContextCompat.getColor(this, R.color.primaryTextColor));
            }
            View clearView = findViewById(R.id.filter_week_clear);
            clearView.setVisibility(View.VISIBLE);
        }
        // The tag is parsed as the child index, and the switch below maps 0 to 6 onto Monday to
        // Sunday.
        int tag = Integer.parseInt((String) view.getTag());
        View child = parent.getChildAt(tag);
        String week;
        switch (tag) {
            case 0:
                week = String.valueOf(Calendar.MONDAY);
                break;
            case 1:
                week = String.valueOf(Calendar.TUESDAY);
                break;
            case 2:
                week = String.valueOf(Calendar.WEDNESDAY);
                break;
            case 3:
                week = String.valueOf(Calendar.THURSDAY);
                break;
            case 4:
                week = String.valueOf(Calendar.FRIDAY);
                break;
            case 5:
                week = String.valueOf(Calendar.SATURDAY);
                break;
            case 6:
                week = String.valueOf(Calendar.SUNDAY);
                break;
            default:
                week = "";
        }
        // Example: with 26 stored (Monday, Friday), tapping Monday removes 2 to leave 6, and
        // tapping Tuesday then appends 3 to give 63; order within the string carries no meaning.
        if (weekFilter.contains(week)) {
            child.setBackgroundColor(ContextCompat.getColor(this, R.color.quickBackgroundValue));
            weekFilter = weekFilter.replace(week, "");
        } else {
            child.setBackgroundColor(ContextCompat.getColor(this, R.color.quickBackgroundValueActive));
            weekFilter += week;
        }
        // Stored even when empty, so an empty string keeps the filter active with no days chosen.
        prefs.edit().putString(WEEK_PREF_KEY, weekFilter).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        // Every setup method reads from prefs, so it must exist before setupAllFilters.
        prefs = getSharedPreferences(FILTER_PREFERENCE, MODE_PRIVATE);
        // Unit and currency are read before the label below uses the unit and before any range
        // value is formatted.
        initFormats();
        TextView averageDistTextView = findViewById(R.id.filter_average_dist_label);
        averageDistTextView.setText(getString(R.string.filter_name_average_dist, distanceUnit));
        prefKeysById = new SparseArray<>();
        prefKeysById.put(R.id.filter_earnings_from, EARNINGS_FROM_PREF_KEY);
        prefKeysById.put(R.id.filter_earnings_to, EARNINGS_TO_PREF_KEY);
        prefKeysById.put(R.id.filter_distance_from, DISTANCE_FROM_PREF_KEY);
        prefKeysById.put(R.id.filter_distance_to, DISTANCE_TO_PREF_KEY);
        prefKeysById.put(R.id.filter_duration_from, DURATION_FROM_PREF_KEY);
        prefKeysById.put(R.id.filter_duration_to, DURATION_TO_PREF_KEY);
        prefKeysById.put(R.id.filter_trips_from, TRIPS_FROM_PREF_KEY);
        prefKeysById.put(R.id.filter_trips_to, TRIPS_TO_PREF_KEY);
        prefKeysById.put(R.id.filter_average_dist_from, AVERAGE_DIST_FROM_PREF_KEY);
        prefKeysById.put(R.id.filter_average_dist_to, AVERAGE_DIST_TO_PREF_KEY);
        prefKeysById.put(R.id.filter_average_hour_from, AVERAGE_HOUR_FROM_PREF_KEY);
        prefKeysById.put(R.id.filter_average_hour_to, AVERAGE_HOUR_TO_PREF_KEY);
        prefKeysById.put(R.id.filter_average_trip_from, AVERAGE_TRIP_FROM_PREF_KEY);
        prefKeysById.put(R.id.filter_average_trip_to, AVERAGE_TRIP_TO_PREF_KEY);
        // Filled by setupRangeFilter, so it must be created before setupAllFilters.
        clearButtonIds = new SparseIntArray();
        setupAllFilters();
        // Set up front, so any later finish reports RESULT_OK.
        setResult(RESULT_OK);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_clear_all:
                // Wipes every key in filter_prefs, not only the range bounds, and leaves without
                // resetting the views.
                prefs.edit().clear().apply();
                finish();
                return true;
            // The up button only finishes; every change is already stored.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }
}
