/*
 * Runs a settings screen where the driver enters fuel consumption and price, sets one goal
 * (earnings, distance, duration or trips) and, when started without a data URI, manages sharing
 * activity with friends through Firebase sign-in and Firestore. onCreate reads saved values from
 * the "last_values" preferences or from the intent URI, builds the number formats and then the
 * tabs. The save button returns every value as extras of the result intent. The four goal fields
 * keep a raw editing text and a display text in view tags, and when all three earning rates are
 * positive, editing one goal recalculates the other three. A friend link is a pair of documents
 * under each user's friends collection, written together in one transaction.
 */
package com.syvabex.driverearnings

import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TabHost
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.Transaction
import com.syvabex.driverearnings.utils.GlideUtils
import com.syvabex.driverearnings.utils.ListItem
import com.syvabex.driverearnings.utils.parseFloatOrZero
import com.syvabex.driverearnings.utils.parseIntOrZero

import org.jetbrains.anko.alert

import java.text.NumberFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * Reads and writes its working values in the fields below. Nothing reaches the caller until the
 * save button packs them into the result intent.
 */
class ActivitySettingsDialog : AppCompatActivity() {
    /**
     * The activity-private "last_values" store: saved inputs in standalone mode, plus the last tab
     * and the time of the last verification e-mail in every mode.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var friendAdapter: FriendAdapter
    private var currentUser: FirebaseUser? = null
    private lateinit var firestore: FirebaseFirestore
    /**
     * When set, fuel and goal values come from this URI instead of preferences.
     */
    private var intentUri: Uri? = null
    /**
     * True when the activity was started without a data URI. Only then are the earning rates
     * loaded and the friends tab built.
     */
    private var isStandalone = false
    /**
     * Set once the cleared-history delete completes, so loadFriends sends it at most once per
     * activity instance.
     */
    private var historyCleared = false
    /**
     * Holds the last account found by e-mail search, for the Add button of the search result
     * dialog.
     */
    private var searchedFriend: ListItem? = null
    private lateinit var currencyFormat: NumberFormat
    private lateinit var numberFormat: NumberFormat
    private lateinit var numberFormatEnglish: NumberFormat
    /**
     * Earning rates per distance unit, per hour and per trip. They stay 0 unless loaded in
     * standalone mode, and all three must be positive to enable goal linking.
     */
    private var earningsPerDistance = 0f
    private var earningsPerHour = 0f
    private var earningsPerTrip = 0f
    /**
     * When true, one goal is the source and the other three are derived from it through the
     * earning rates.
     */
    private var goalsEnabled = false
    /**
     * The order fixes goal indices: 0 earnings, 1 distance, 2 duration, 3 trips. goalSelected and
     * the "last_goal_selected" preference use the same indices.
     */
    private lateinit var goalFields: Array<EditText>
    private var fuelConsumption = 0f
    private var fuelPrice = 0f
    private var goalEarnings = 0f
    private var goalDistance = 0f
    /**
     * Goal duration in seconds.
     */
    private var goalDuration = 0L
    private var goalTrips = 0
    /**
     * Index into goalFields of the goal the user set, or -1 when none is selected.
     */
    private var goalSelected = -1
    /**
     * These flags are reported to the caller. goalChanged is set as soon as a goal field gains
     * focus, even if its text never changes.
     */
    private var fuelChanged = false
    private var goalChanged = false
    private var shareActivity = false
    private var distanceUnit = ""
    private var volumeUnit = ""
    /**
     * Registered as a property initializer, so the launcher exists before the activity starts, as
     * the result API requires. Every result is routed with RC_SIGN_IN.
     */
    private val signInLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result -> handleSignInResult(RC_SIGN_IN, result) }

    /**
     * Builds the fuel and goal tabs, plus the share tab in standalone mode. It then reopens the
     * tab last used and stores each later tab change.
     */
    private fun setupTabs() {
        val tabHost = findViewById<TabHost>(R.id.initial_tabs)
        // Required before adding tabs when the TabHost is found by id rather than hosted by a
        // TabActivity.
        tabHost.setup()

        var tabSpec: TabHost.TabSpec = tabHost.newTabSpec("tab_fuel")
        tabSpec.setContent(R.id.fuel_page)
        tabSpec.setIndicator("", ContextCompat.getDrawable(this, R.drawable.ic_tab_fuel))
        tabHost.addTab(tabSpec)
        setupFuelTab()

        tabSpec = tabHost.newTabSpec("tab_goal")
        tabSpec.setContent(R.id.goal_page)
        tabSpec.setIndicator("", ContextCompat.getDrawable(this, R.drawable.ic_tab_goal))
        tabHost.addTab(tabSpec)
        setupGoalTab()

        // Reads the saved tag before the share tab is possibly skipped, so a stale "tab_share" can
        // be redirected below.
        var lastSelectedTab = prefs.getString("last_initial_info_tab", "tab_fuel")
        if (isStandalone) {
            tabSpec = tabHost.newTabSpec("tab_share")
            tabSpec.setContent(R.id.share_page)
            tabSpec.setIndicator("", ContextCompat.getDrawable(this, R.drawable.ic_tab_share))
            tabHost.addTab(tabSpec)
            setupFriendsTab()
        } else {
            // Without a share tab, a saved "tab_share" would name no tab, so the fuel tab is used
            // instead.
            findViewById<View>(R.id.share_tab).visibility = View.GONE
            if (lastSelectedTab == "tab_share") {
                lastSelectedTab = "tab_fuel"
            }
        }

        tabHost.setCurrentTabByTag(lastSelectedTab)

        tabHost.setOnTabChangedListener { tabId ->
            prefs.edit().putString("last_initial_info_tab", tabId).apply()
        }
    }

    /**
     * Labels the fuel fields with the chosen units and currency and fills them with any saved
     * values. It then keeps fuelConsumption, fuelPrice and the cost line in step with the typing.
     */
    private fun setupFuelTab() {
        val currency = currencyFormat.currency.symbol
        findViewById<TextView>(R.id.fuel_consumption_label).text =
            getString(R.string.dialog_text_fuel_consumption, distanceUnit, volumeUnit)
        findViewById<TextView>(R.id.fuel_price_label).text =
            getString(R.string.dialog_text_fuel_price, currency, volumeUnit)

        // Zero counts as not set, so the field is left empty rather than showing "0.0".
        if (fuelConsumption != 0f) findViewById<EditText>(R.id.fuel_consumption)
            .setText(fuelConsumption.toString())
        if (fuelPrice != 0f) findViewById<EditText>(R.id.fuel_price).setText(fuelPrice.toString())

        updateFuelCostText()

        val fieldWatcher: TextWatcher = object : TextWatcher {
            // Re-reads both fields on every edit, so whichever field changed, the pair stays
            // consistent. Unparseable text becomes 0, which hides the cost line.
            override fun afterTextChanged(s: Editable) {
                fuelChanged = true
                fuelConsumption =
                    findViewById<EditText>(R.id.fuel_consumption).text.toString().parseFloatOrZero()
                fuelPrice = findViewById<EditText>(R.id.fuel_price).text.toString().parseFloatOrZero()
                updateFuelCostText()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        }

        // Watchers are attached after the setText calls above, so filling in saved values does not
        // set fuelChanged.
        findViewById<EditText>(R.id.fuel_consumption).addTextChangedListener(fieldWatcher)
        findViewById<EditText>(R.id.fuel_price).addTextChangedListener(fieldWatcher)
    }

    /**
     * Shows fuel cost per distance unit as price divided by consumption. For example, a price of
     * 1.50 per volume unit and 15 distance units per volume unit give 0.10 per distance unit. A
     * zero in either value hides the line, which also avoids dividing by zero.
     */
    private fun updateFuelCostText() {
        if (fuelConsumption != 0f && fuelPrice != 0f) {
            val costPerDistance = fuelPrice / fuelConsumption
            findViewById<TextView>(R.id.fuel_cost).text = getString(
                R.string.dialog_text_fuel_cost,
                currencyFormat.format(costPerDistance.toDouble()), distanceUnit
            )
            findViewById<TextView>(R.id.fuel_cost).visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the line's space, so the layout does not shift
            // while typing.
            findViewById<TextView>(R.id.fuel_cost).visibility = View.INVISIBLE
        }
    }

    /**
     * Wires the four goal fields. Only the focused field carries the text watcher. Focus changes
     * swap between raw and display text. The Done key moves focus to the container, which hides
     * the keyboard. Saved values are restored last, after all listeners are in place.
     */
    private fun setupGoalTab() {
        // The container takes focus after Done or reset, and taking it hides the soft keyboard.
        findViewById<ConstraintLayout>(R.id.goal_container).onFocusChangeListener =
            View.OnFocusChangeListener { view: View, hasFocus: Boolean ->
                if (hasFocus) {
                    val manager = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
                    if (manager != null) {
                        manager.hideSoftInputFromWindow(view.windowToken, 0)
                    }
                }
            }

        // Added to a field only while it has focus and removed on blur, so programmatic setText on
        // the other fields never reaches it.
        val fieldWatcher: TextWatcher = object : TextWatcher {
            var lengthBefore: Int = 0

            // An edit that starts from an empty field makes the focused field the selected goal.
            // The field's length is recorded for the duration caret maths.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                if (s.toString().isEmpty()) {
                    var focused: EditText? = null
                    when {
                        findViewById<EditText>(R.id.goal_earnings).hasFocus() -> focused =
                            findViewById(R.id.goal_earnings)

                        findViewById<EditText>(R.id.goal_distance).hasFocus() -> focused =
                            findViewById(R.id.goal_distance)

                        findViewById<EditText>(R.id.goal_duration).hasFocus() -> focused =
                            findViewById(R.id.goal_duration)

                        findViewById<EditText>(R.id.goal_trips).hasFocus() -> focused =
                            findViewById(R.id.goal_trips)
                    }
                    selectGoalField(focused)
                }
                if (findViewById<EditText>(R.id.goal_duration).hasFocus()) {
                    lengthBefore = s?.length ?: 0
                }
            }

            // Empty text clears the selection: with linking on, every goal and every unfocused
            // field is cleared. Otherwise only the text of the focused field is dispatched to its
            // update method as both number and raw string.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                var text = ""
                if (s.isNullOrEmpty()) {
                    if (goalsEnabled) {
                        selectGoalField(null)
                    } else {
                        goalSelected = -1
                    }
                } else {
                    text = s.toString()
                }
                if (findViewById<EditText>(R.id.goal_earnings).hasFocus()) {
                    updateEarningsGoal(text.parseFloatOrZero(), text)
                } else if (findViewById<EditText>(R.id.goal_distance).hasFocus()) {
                    updateDistanceGoal(text.parseFloatOrZero(), text)
                } else if (findViewById<EditText>(R.id.goal_duration).hasFocus()) {
                    // Digits are read as a HHMMSS mask
                    val number = text.replace("[^0-9]".toRegex(), "").parseIntOrZero()
                    val formatted = String.format(Locale.getDefault(), "%06d", number)
                    val seconds = formatted.substring(formatted.length - 2).parseIntOrZero()
                    val hoursAndMinutes = formatted.substring(0, formatted.length - 2)
                    val minutesNum = hoursAndMinutes.substring(hoursAndMinutes.length - 2).parseIntOrZero()
                    // Everything left of the last four digits is hours, so more than six digits
                    // widen only the hour part.
                    val hoursNum = hoursAndMinutes.substring(0, hoursAndMinutes.length - 2).parseIntOrZero()
                    val masked =
                        String.format(Locale.getDefault(), "%02d:%02d:%02d", hoursNum, minutesNum, seconds)
                    val duration = (hoursNum * 60 + minutesNum) * 60L + seconds

                    // The field is rewritten below, so the watcher is detached to stop that
                    // setText from re-entering this method. It is re-attached at the end.
                    findViewById<EditText>(R.id.goal_duration).removeTextChangedListener(this)
                    if (duration > 0) {
                        // lengthBefore is the text length from before this edit. The caret
                        // therefore moves by how much masking lengthened or shortened the text,
                        // and it is capped at the end of the masked string.
                        val differenceLength = masked.length - lengthBefore
                        findViewById<EditText>(R.id.goal_duration).setText(masked)
                        // For example, typing 4 at the end of "00:01:23" gives start 8, before 0
                        // and lengthBefore 8. The masked text "00:12:34" has length 8, so the
                        // caret goes to 8 + 0 + 0 = 8, the end.
                        findViewById<EditText>(R.id.goal_duration).setSelection(
                            (start + before + differenceLength).coerceAtMost(masked.length),
                        )
                        updateDurationGoal(duration, masked)
                    } else {
                        if (goalsEnabled) {
                            selectGoalField(null)
                        } else {
                            goalSelected = -1
                        }
                        findViewById<EditText>(R.id.goal_duration).setText("")
                        updateDurationGoal(0, "")
                    }
                    findViewById<EditText>(R.id.goal_duration).addTextChangedListener(this)
                } else if (findViewById<EditText>(R.id.goal_trips).hasFocus()) {
                    updateTripsGoal(text.parseIntOrZero(), text)
                }
            }

            override fun afterTextChanged(s: Editable) {}
        }

        // An activated field shows a derived value. Focusing it re-runs its update with the
        // current number and no raw text, which makes it the source, and then selects it.
        val focusWatcher = View.OnFocusChangeListener { v, hasFocus ->
            val field = v as EditText
            if (hasFocus) {
                goalChanged = true
                if (field.isActivated) {
                    when (field) {
                        findViewById<EditText>(R.id.goal_earnings) ->
                            updateEarningsGoal(goalEarnings, null)

                        findViewById<EditText>(R.id.goal_distance) ->
                            updateDistanceGoal(goalDistance, null)

                        findViewById<EditText>(R.id.goal_duration) ->
                            updateDurationGoal(goalDuration, null)

                        findViewById<EditText>(R.id.goal_trips) ->
                            updateTripsGoal(goalTrips, null)
                    }
                    selectGoalField(field)
                }
                // The raw text is set before the watcher is attached, so the swap does not count
                // as an edit. On blur the watcher is removed before the display text goes back.
                field.setText(field.getTag(R.id.GOAL_RAW)?.toString() ?: "")
                field.addTextChangedListener(fieldWatcher)
            } else {
                field.removeTextChangedListener(fieldWatcher)
                field.setText(field.getTag(R.id.GOAL_FORMATTED)?.toString() ?: "")
            }
        }

        findViewById<EditText>(R.id.goal_earnings).onFocusChangeListener = focusWatcher
        findViewById<EditText>(R.id.goal_distance).onFocusChangeListener = focusWatcher
        findViewById<EditText>(R.id.goal_duration).onFocusChangeListener = focusWatcher
        findViewById<EditText>(R.id.goal_trips).onFocusChangeListener = focusWatcher

        // Returns false so the keyboard's own handling of the action still runs after the focus
        // move.
        val done = TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                findViewById<View>(R.id.goal_container).requestFocus()
            }
            false
        }
        findViewById<EditText>(R.id.goal_earnings).setOnEditorActionListener(done)
        findViewById<EditText>(R.id.goal_distance).setOnEditorActionListener(done)
        findViewById<EditText>(R.id.goal_duration).setOnEditorActionListener(done)
        findViewById<EditText>(R.id.goal_trips).setOnEditorActionListener(done)

        restoreGoalFields()
    }

    /**
     * Fills the goal and fuel values. In standalone mode they come from preferences, including the
     * three earning rates. Otherwise they come from the first row of a query on the intent URI.
     * goalFields must be set here, before any update or selection method runs.
     */
    private fun loadGoalValues() {
        goalFields = arrayOf<EditText>(
            findViewById(R.id.goal_earnings),
            findViewById(R.id.goal_distance),
            findViewById(R.id.goal_duration),
            findViewById(R.id.goal_trips),
        )
        if (isStandalone) {
            earningsPerDistance = prefs.getFloat("earnings_per_dist", 0f)
            earningsPerHour = prefs.getFloat("earnings_per_hour", 0f)
            earningsPerTrip = prefs.getFloat("earnings_per_trip", 0f)
            fuelConsumption = prefs.getFloat("last_fuel_consumption", 0f)
            fuelPrice = prefs.getFloat("last_fuel_price", 0f)
            goalEarnings = prefs.getFloat("last_goal_earnings", 0f)
            goalDistance = prefs.getFloat("last_goal_distance", 0f)
            goalDuration = prefs.getLong("last_goal_duration", 0)
            goalTrips = prefs.getInt("last_goal_trips", 0)
        } else {
            // Only the first row is read. A null or empty cursor leaves every value at 0, and use
            // closes the cursor afterwards.
            contentResolver.query(
                intentUri ?: return,
                arrayOf(
                    "period_fuel_consumption",
                    "period_fuel_cost",
                    "period_goal_earnings",
                    "period_goal_distance",
                    "period_goal_duration",
                    "period_goal_trips",
                ),
                null,
                null,
                null,
            )?.use { cursor ->
                val fuelConsumptionIndex = cursor.getColumnIndex("period_fuel_consumption")
                val fuelPriceIndex = cursor.getColumnIndex("period_fuel_cost")
                val goalEarningsIndex = cursor.getColumnIndex("period_goal_earnings")
                val goalDistanceIndex = cursor.getColumnIndex("period_goal_distance")
                val goalDurationIndex = cursor.getColumnIndex("period_goal_duration")
                val goalTripsIndex = cursor.getColumnIndex("period_goal_trips")
                if (cursor.moveToFirst()) {
                    fuelConsumption = cursor.getFloat(fuelConsumptionIndex)
                    fuelPrice = cursor.getFloat(fuelPriceIndex)
                    goalEarnings = cursor.getFloat(goalEarningsIndex)
                    goalDistance = cursor.getFloat(goalDistanceIndex)
                    goalDuration = cursor.getLong(goalDurationIndex)
                    goalTrips = cursor.getInt(goalTripsIndex)
                }
            }
        }
        // The rates are loaded only in standalone mode, so when opened with a URI they stay 0 and
        // goals are never linked. For example, rates of 1.5, 20 and 8 enable linking, while any
        // zero disables it.
        goalsEnabled = earningsPerDistance > 0 && earningsPerHour > 0 && earningsPerTrip > 0
    }

    /**
     * With linking on, only the last selected goal is replayed. Its update method derives the
     * other three and writes their text. With linking off, all four saved goals are shown
     * independently.
     */
    private fun restoreGoalFields() {
        if (goalsEnabled) {
            val lastSelected = prefs.getInt("last_goal_selected", -1)
            var selected: EditText? = null
            when (lastSelected) {
                // An index outside 0 to 3, including the default -1, leaves selected null.
                // selectGoalField(null) then clears every goal field.
                0 -> {
                    updateEarningsGoal(goalEarnings, null)
                    selected = findViewById(R.id.goal_earnings)
                }

                1 -> {
                    updateDistanceGoal(goalDistance, null)
                    selected = findViewById(R.id.goal_distance)
                }

                2 -> {
                    updateDurationGoal(goalDuration, null)
                    selected = findViewById(R.id.goal_duration)
                }

                3 -> {
                    updateTripsGoal(goalTrips, null)
                    selected = findViewById(R.id.goal_trips)
                }
            }
            selected?.setText(selected.getTag(R.id.GOAL_FORMATTED)?.toString() ?: "")
            selectGoalField(selected)
        } else {
            updateEarningsGoal(goalEarnings, null)
            updateDistanceGoal(goalDistance, null)
            updateDurationGoal(goalDuration, null)
            updateTripsGoal(goalTrips, null)
            for (field in goalFields) field.setText(
                field.getTag(R.id.GOAL_FORMATTED)?.toString() ?: "",
            )
        }
    }

    /**
     * Moving focus to the container first blurs the edited field, so its watcher is removed.
     * selectGoalField(null) empties only unfocused fields, so the blur also lets every field be
     * cleared.
     */
    private fun resetGoalFields() {
        findViewById<ConstraintLayout>(R.id.goal_container).requestFocus()
        // With linking on, a zero earnings goal derives zero for the other three and clears their
        // text, so separate resets are needed only when linking is off.
        updateEarningsGoal(0f, null)
        if (!goalsEnabled) {
            updateDistanceGoal(0f, null)
            updateDurationGoal(0, null)
            updateTripsGoal(0, null)
        }
        selectGoalField(null)
    }

    /**
     * With null, it drops the selection and both text tags and empties every unfocused field.
     * Otherwise it records the field's index and, with linking on, activates every other field to
     * mark it as derived.
     */
    private fun selectGoalField(selected: EditText?) {
        if (selected == null) {
            goalSelected = -1
            for (field in goalFields) {
                field.isActivated = false
                field.setTag(R.id.GOAL_RAW, null)
                field.setTag(R.id.GOAL_FORMATTED, null)
                if (!field.hasFocus()) field.setText("")
            }
        } else {
            for (i in goalFields.indices) {
                if (goalFields[i] == selected) goalSelected = i
                if (goalsEnabled) goalFields[i].isActivated = goalFields[i] != selected
            }
        }
    }

    /**
     * Stores the earnings goal and both text tags. value is the typed text, or null when the text
     * should be rebuilt from the number. With linking on it derives the other goals, all safe to
     * divide because every rate is positive here. For example, rates of 1.5, 20 and 8 with 50
     * earnings give a distance of 33.33, a duration of 9000 s and 7 trips.
     */
    private fun updateEarningsGoal(earnings: Float, value: String? = null) {
        goalEarnings = earnings
        findViewById<EditText>(R.id.goal_earnings).setTag(
            R.id.GOAL_RAW,
            value ?: String.format(Locale.ENGLISH, "%." + currencyFormat.maximumFractionDigits + "f", earnings),
        )
        findViewById<EditText>(R.id.goal_earnings).setTag(
            R.id.GOAL_FORMATTED,
            if (value == null || value.isNotEmpty()) currencyFormat.format(earnings.toDouble()) else null,
        )

        if (goalsEnabled) {
            goalDistance = goalEarnings / earningsPerDistance
            goalDuration = (goalEarnings / earningsPerHour * 60 * 60).toLong()
            goalTrips = (goalEarnings / earningsPerTrip).toInt()
            // Rounds trips up: 50 / 8 = 6.25 truncates to 6, and the remainder makes it 7.
            if (goalEarnings / earningsPerTrip > goalTrips) goalTrips += 1
            updateGoalFieldTexts(findViewById(R.id.goal_earnings), goalEarnings <= 0)
        }
    }

    /**
     * Same pattern as updateEarningsGoal, with earnings derived as rate times distance. For
     * example, distance 40 at 1.5 gives earnings of 60, a duration of 60 / 20 h = 10800 s and 7.5
     * trips, rounded up to 8.
     */
    private fun updateDistanceGoal(distance: Float, value: String? = null) {
        goalDistance = distance
        findViewById<EditText>(R.id.goal_distance).setTag(
            R.id.GOAL_RAW, value ?: numberFormatEnglish.format(distance.toDouble()),
        )
        findViewById<EditText>(R.id.goal_distance).setTag(
            R.id.GOAL_FORMATTED,
            if (value == null || value.isNotEmpty()) String.format(
                Locale.getDefault(), "%s %s",
                numberFormat.format(goalDistance.toDouble()), distanceUnit,
            ) else null,
        )

        if (goalsEnabled) {
            goalEarnings = earningsPerDistance * goalDistance
            goalDuration = (goalEarnings / earningsPerHour * 60 * 60).toLong()
            goalTrips = (goalEarnings / earningsPerTrip).toInt()
            if (goalEarnings / earningsPerTrip > goalTrips) goalTrips += 1
            updateGoalFieldTexts(findViewById(R.id.goal_distance), goalDistance <= 0)
        }
    }

    /**
     * Same pattern for a duration in seconds. Both tags use formatElapsedTime, which yields
     * "MM:SS" below an hour and "H:MM:SS" above. For example, 9000 s shows as "2:30:00" and, at 20
     * per hour, derives earnings of 50.
     */
    private fun updateDurationGoal(duration: Long, value: String? = null) {
        goalDuration = duration
        findViewById<EditText>(R.id.goal_duration).setTag(
            R.id.GOAL_RAW, value ?: DateUtils.formatElapsedTime(goalDuration),
        )
        findViewById<EditText>(R.id.goal_duration).setTag(
            R.id.GOAL_FORMATTED,
            if (value == null || value.isNotEmpty()) DateUtils.formatElapsedTime(goalDuration) else null,
        )

        if (goalsEnabled) {
            // Seconds to hours: 0.0025 / 9 == 1 / 3600
            goalEarnings = earningsPerHour * (goalDuration * 0.0025f / 9f)
            goalDistance = goalEarnings / earningsPerDistance
            goalTrips = (goalEarnings / earningsPerTrip).toInt()
            if (goalEarnings / earningsPerTrip > goalTrips) goalTrips += 1
            updateGoalFieldTexts(findViewById(R.id.goal_duration), goalDuration <= 0)
        }
    }

    /**
     * Same pattern for trips. Here the display text is dropped only for an empty typed value, and
     * a null value rebuilds it. For example, 7 trips at 8 per trip give earnings of 56, a distance
     * of 37.33 and a duration of 56 / 20 h = 10080 s.
     */
    private fun updateTripsGoal(trips: Int, value: String? = null) {
        goalTrips = trips
        findViewById<EditText>(R.id.goal_trips).setTag(R.id.GOAL_RAW, value ?: trips.toString())
        findViewById<EditText>(R.id.goal_trips).setTag(
            R.id.GOAL_FORMATTED, if (value?.length == 0) null else goalTrips.toString(),
        )
        if (goalsEnabled) {
            goalEarnings = earningsPerTrip * goalTrips
            goalDistance = goalEarnings / earningsPerDistance
            goalDuration = (goalEarnings / earningsPerHour * 60 * 60).toLong()
            updateGoalFieldTexts(findViewById(R.id.goal_trips), goalTrips <= 0)
        }
    }

    /**
     * Writes the derived goals into the three fields other than the source, leaving the source's
     * own text as typed. A zero or negative source clears them instead. The other fields have no
     * watcher attached, so these writes do not cascade.
     */
    private fun updateGoalFieldTexts(focused: EditText, isEmpty: Boolean) {
        for (other in goalFields) {
            if (other != focused) {
                other.setText(
                    if (isEmpty) ""
                    else when (other) {
                        findViewById<EditText>(R.id.goal_earnings) ->
                            currencyFormat.format(goalEarnings.toDouble())

                        findViewById<EditText>(R.id.goal_distance) -> String.format(
                            Locale.getDefault(), "%s %s",
                            numberFormat.format(goalDistance.toDouble()), distanceUnit,
                        )

                        findViewById<EditText>(R.id.goal_duration) ->
                            DateUtils.formatElapsedTime(goalDuration)

                        else -> goalTrips.toString()
                    },
                )
            }
        }
    }

    /**
     * Builds the share tab: the friends adapter, the share switch and its guards, and the friend
     * list with an "add friend" footer. The list fills only while sharing is on.
     */
    private fun setupFriendsTab() {
        friendAdapter = FriendAdapter(this, ArrayList())
        friendAdapter.listener = object : FriendAdapter.OnFriendAddListener {
            override fun onAddFriend(friend: ListItem) {
                updateFriendship(friend, ADD_FRIEND, true)
            }
        }

        // Sharing starts on only if it was saved as on and the current user has a verified e-mail.
        shareActivity = prefs.getBoolean("share_activity", false) && isSharingAllowed()
        // Runs before the switch listener below is installed, so setting the initial state shows
        // no login or verification prompts.
        updateShareSwitch()
        findViewById<View>(R.id.share_help).setOnClickListener { _: View? -> showShareHelpDialog() }
        findViewById<Switch>(R.id.share_switch).setOnCheckedChangeListener { button, isChecked ->
            if (isChecked) {
                val user = currentUser
                if (user == null) {
                    button.isChecked = false
                    showLoginPrompt()
                } else if (!user.isEmailVerified) {
                    button.isChecked = false
                    showEmailVerificationDialog()
                } else {
                    findViewById<View>(R.id.share_container).visibility = View.VISIBLE
                    loadFriends()
                    shareActivity = true
                }
            } else {
                findViewById<View>(R.id.share_container).visibility = View.INVISIBLE
                shareActivity = false
            }
        }

        val inflater = layoutInflater
        val friendList = findViewById<ListView>(R.id.friend_list)
        val addFriendFooter = inflater.inflate(
            R.layout.friend_list_add, friendList, false
        )
        addFriendFooter.setOnClickListener { _: View? -> showAddFriendDialog() }
        // The footer is added before the adapter is set and is not selectable, so item clicks
        // cover only friend rows and the footer uses its own click listener.
        friendList.addFooterView(addFriendFooter, null, false)
        friendList.onItemClickListener =
            AdapterView.OnItemClickListener { _: AdapterView<*>?, _: View?, position: Int, _: Long ->
                val friend = friendAdapter.friends[position]
                showFriendInfo(friend)
            }
        friendList.adapter = friendAdapter
    }

    /**
     * Sets the switch from shareActivity. Changing isChecked also fires the switch's listener once
     * it is installed, so login and verification are checked again.
     */
    private fun updateShareSwitch() {
        findViewById<Switch>(R.id.share_switch).isChecked = shareActivity
        findViewById<ConstraintLayout>(R.id.share_container).visibility =
            if (shareActivity) View.VISIBLE else View.INVISIBLE
        if (shareActivity) {
            loadFriends()
        }
    }

    /**
     * Clears the list and shows progress, then asynchronously loads up to 50 friend documents
     * ordered by name. Without a signed-in user it returns early with the progress bar still
     * showing.
     */
    private fun loadFriends() {
        findViewById<ProgressBar>(R.id.friends_progress).visibility = View.VISIBLE
        friendAdapter.updateFriends(ArrayList())
        val uid = currentUser?.uid ?: return
        firestore.collection("users/" + uid + "/friends")
            .limit(50).orderBy("name").get()
            .addOnCompleteListener { task -> updateFriendsList(task) }
        if (!historyCleared) {
            // Drop the cleared-history marker once per screen
            firestore.document("users/" + uid + "/history/cleared")
                .delete().addOnCompleteListener {
                    // Set on completion whether or not the delete succeeded, so a failed delete is
                    // not retried on this screen.
                    historyCleared = true
                }
        }
    }

    /**
     * Reads the user again first, so a sign-in or sign-out since the last read is seen.
     */
    private fun isSharingAllowed(): Boolean {
        refreshCurrentUser()
        return currentUser?.isEmailVerified == true
    }

    private fun refreshCurrentUser() {
        currentUser = FirebaseAuth.getInstance().currentUser
    }

    /**
     * Reads distance and volume units and the currency choice from the default preferences. It
     * builds the currency format, a device-locale format with at most 2 decimals for display, and
     * an English one for raw goal text.
     */
    private fun loadNumberFormats() {
        val sp = PreferenceManager.getDefaultSharedPreferences(this)

        distanceUnit = sp.getString(
            getString(R.string.settings_distance_unit_key),
            getString(R.string.settings_distance_unit_default)
        ) ?: getString(R.string.settings_distance_unit_default)
        volumeUnit = sp.getString(
            getString(R.string.settings_volume_unit_key),
            getString(R.string.settings_volume_unit_default)
        ) ?: getString(R.string.settings_volume_unit_default)

        val currencyAuto = getString(R.string.settings_currency_auto_value)
        val currency = sp.getString(
            getString(R.string.settings_currency_key),
            getString(R.string.settings_currency_default)
        ) ?: getString(R.string.settings_currency_default)
        // Any value other than the auto value is split as a language from the first two characters
        // and a country from the fourth onward. For example, "en-US" gives Locale("en", "US").
        val locale = if (currency == currencyAuto) Locale.getDefault() else Locale(
            currency.substring(0, 2), currency.substring(3),
        )

        currencyFormat = NumberFormat.getCurrencyInstance(locale)
        numberFormat = NumberFormat.getInstance(Locale.getDefault())
        numberFormat.maximumFractionDigits = 2

        numberFormatEnglish = NumberFormat.getInstance(Locale.ENGLISH)
        numberFormatEnglish.maximumFractionDigits = 2
    }

    /**
     * Rebuilds the adapter's list from the query result. On failure it hides the progress bar and
     * shows a toast, and a null result leaves the progress bar visible.
     */
    private fun updateFriendsList(task: Task<QuerySnapshot>) {
        if (!task.isSuccessful) {
            findViewById<ProgressBar>(R.id.friends_progress).visibility = View.GONE
            Toast.makeText(this, R.string.toast_error_occurred, Toast.LENGTH_SHORT).show()
            return
        }

        val result = task.result ?: return
        val friends = ArrayList<ListItem>()
        for (document in result) {
            // ListItem carries the document id, then name as title, e-mail as subtitle, photo URL
            // as description, and the "selected" flag.
            val friend = ListItem(
                document.id,
                document.getString("name"),
                document.getString("email"),
                document.getString("photoUrl"),
                document.getBoolean("selected"),
            )
            friends.add(friend)
        }
        friendAdapter.updateFriends(friends)
        findViewById<ProgressBar>(R.id.friends_progress).visibility = View.GONE
    }

    /**
     * Writes each friend's "selected" flag back to its link document. The writes are not awaited,
     * and an update fails for a link document that no longer exists.
     */
    private fun saveFriendSelections(selectedStates: HashMap<String, Boolean>?) {
        if (selectedStates != null) {
            for (key in selectedStates.keys) {
                val user = currentUser ?: continue
                val uid = user.uid ?: continue
                firestore.document("users/" + uid + "/friends/" + key)
                    .update("selected", selectedStates[key])
            }
        }
    }

    /**
     * Shows a friend's live profile from users/{id}. The layout's children are progress, error and
     * profile group, in that order. Remove stays disabled until the profile loads or the account
     * is known to be gone. A null selected flag marks a link the friend created toward this user,
     * so the positive button becomes "Add" and adds the link back.
     */
    private fun showFriendInfo(friend: ListItem) {
        val title = layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        title.setText(R.string.dialog_friend_info_title)
        val dialogLayout = layoutInflater.inflate(R.layout.dialog_friend_info, null) as ViewGroup
        val dialog = AlertDialog.Builder(this).setCustomTitle(title).setView(dialogLayout)
            .setPositiveButton(R.string.dialog_button_close) { _, _ ->
                if (friend.selected == null) {
                    updateFriendship(friend, ADD_FRIEND, true)
                }
            }.setNegativeButton(R.string.dialog_button_remove) { _, _ ->
                updateFriendship(
                    friend,
                    REMOVE_FRIEND,
                    true,
                )
            }.create()
        dialog.show()
        val progress = dialogLayout.getChildAt(0)
        val error = dialogLayout.getChildAt(1) as TextView
        val userGroup = dialogLayout.getChildAt(2) as ViewGroup
        val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        negativeButton.setTextColor(ContextCompat.getColor(this, R.color.deleteColor))
        negativeButton.isEnabled = false
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        if (friend.selected == null) {
            positiveButton.setText(R.string.dialog_button_add)
        }
        firestore.document("users/" + friend.id).get().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val snapshot = task.result
                if (snapshot != null && snapshot.exists()) {
                    val name = snapshot.getString("name")
                    val email = snapshot.getString("email")
                    val photo = snapshot.getString("photoUrl")
                    val photoView = userGroup.getChildAt(0) as ImageView
                    val nameView = userGroup.getChildAt(1) as TextView
                    val emailView = userGroup.getChildAt(2) as TextView

                    GlideUtils.getRequestManager(this).loadString(photo)
                        .placeholder(R.drawable.ic_user_photo).circleCrop().into(photoView)
                    nameView.text = name
                    emailView.text = email
                    progress.visibility = View.GONE
                    userGroup.visibility = View.VISIBLE
                    negativeButton.isEnabled = true

                    // Refresh the stored copy of the friend's profile
                    val updatedFields = HashMap<String, Any>()
                    // The stored copy keeps name as title and photo URL as description. Only
                    // changed, non-null fields are written, and nothing is written when both
                    // match.
                    if (name != null && name != friend.title) updatedFields["name"] = name
                    if (photo != null && photo != friend.description) updatedFields["photoUrl"] =
                        photo
                    if (updatedFields.isNotEmpty()) {
                        currentUser?.uid?.let {
                            firestore.document("users/" + it + "/friends/" + friend.id)
                                .update(updatedFields)
                        }
                    }
                } else {
                    // The friend's account id changed: find it again by e-mail and move the link
                    val newFriend = friend.copyWithId("")
                    // Looks up the account by the stored e-mail. It then links the new id without
                    // a result dialog, removes the old link, and reopens this dialog for the new
                    // id. Reading the result of a failed task throws, which also ends in the
                    // failure listener.
                    firestore.collection("users").whereEqualTo("email", friend.subtitle).limit(1)
                        .get().continueWithTask { nextTask ->
                            val snapshots = nextTask.result
                            if (snapshots != null && !snapshots.isEmpty) {
                                newFriend.id = snapshots.documents[0].id
                                updateFriendship(newFriend, ADD_FRIEND, false)
                            } else {
                                throw Exception(getString(R.string.dialog_friend_account_not_found))
                            }
                        }.continueWithTask { previousTask ->
                            val e = previousTask.exception
                            if (e != null) {
                                throw e
                            }
                            updateFriendship(friend, REMOVE_FRIEND, false)
                        }.addOnSuccessListener {
                            dialog.dismiss()
                            showFriendInfo(newFriend)
                        }.addOnFailureListener { e ->
                            if (e.message == getString(R.string.dialog_friend_account_not_found)) {
                                error.setText(R.string.dialog_friend_account_not_found)
                                negativeButton.isEnabled = true
                            } else {
                                error.setText(R.string.dialog_friend_error)
                            }
                            progress.visibility = View.GONE
                            error.visibility = View.VISIBLE
                        }
                }
            } else {
                progress.visibility = View.GONE
                error.setText(R.string.dialog_friend_error)
                error.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Asks for an e-mail and, on Search or the keyboard's search action, opens the search result
     * dialog. It also offers a share invite and a help screen.
     */
    private fun showAddFriendDialog() {
        val title = layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        title.setText(R.string.dialog_friend_add_title)
        title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_friend_add, 0, 0, 0)
        val dialogLayout = layoutInflater.inflate(R.layout.dialog_friend_search, null)
        val email = dialogLayout.findViewById<EditText>(R.id.friend_search_email_edittext)
        dialogLayout.findViewById<TextView>(R.id.friend_search_send_instructions).setOnClickListener {
            shareInvite(it)
        }

        val dialog = AlertDialog.Builder(this).setCustomTitle(title).setView(dialogLayout)
            .setPositiveButton(R.string.dialog_button_search) { _, _ ->
                val searchEmail = email.text.toString().trim { it <= ' ' }
                showFriendSearchResult(searchEmail)
            }.setNeutralButton(R.string.dialog_button_help) { _, _ ->
                val intent = Intent(this@ActivitySettingsDialog, ShareHelpActivity::class.java)
                startActivity(intent)
            }.create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        email.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // performClick runs the Search handler. The dialog then closes as it does for any
                // button press.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                return@setOnEditorActionListener true
            }
            false
        }
    }

    /**
     * Opens a chooser to send a plain-text invitation that includes the user's display name. Any
     * exception from launching it is only printed.
     */
    private fun shareInvite(v: View?) {
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.setType("text/plain")
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name_driver_protection))
            shareIntent.putExtra(
                Intent.EXTRA_TEXT, getString(R.string.dialog_friend_instructions, currentUser?.displayName),
            )
            startActivity(
                Intent.createChooser(shareIntent, getString(R.string.dialog_friend_invite)),
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Searches users by exact e-mail equality and shows the first match with an Add button. Add
     * stays disabled until a match loads. No match, or a failure, hides Add and turns Cancel into
     * Close.
     */
    private fun showFriendSearchResult(email: String) {
        val title = layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        title.setText(R.string.dialog_friend_add_title)
        title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_friend_add, 0, 0, 0)
        val dialogLayout =
            layoutInflater.inflate(R.layout.dialog_friend_search_result, null) as ViewGroup
        val dialog = AlertDialog.Builder(this).setCustomTitle(title).setView(dialogLayout)
            .setPositiveButton(R.string.dialog_button_add) { _, _ ->
                val friend = searchedFriend
                if (friend == null) {
                    Toast.makeText(this, R.string.toast_error_occurred, Toast.LENGTH_SHORT).show()
                } else {
                    updateFriendship(friend, ADD_FRIEND, true)
                }
            }.setNegativeButton(R.string.dialog_button_cancel, null)
            .create()
        dialog.show()
        val addButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        addButton.isEnabled = false
        val cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        val error = dialogLayout.getChildAt(1) as TextView
        firestore.collection("users").whereEqualTo("email", email).get().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // An unsuccessful task does nothing here and is handled by the failure
                    // listener below. A null result leaves the progress bar showing.
                    val result = task.result ?: return@addOnCompleteListener
                    dialogLayout.findViewById<View>(R.id.search_progress).visibility = View.GONE
                    if (result.isEmpty) {
                        error.text = getString(R.string.dialog_friend_could_not_find, email)
                        error.visibility = View.VISIBLE
                        addButton.visibility = View.GONE
                        cancelButton.setText(R.string.dialog_button_close)
                    } else {
                        val document = result.documents[0]
                        // A null selected flag marks a not-yet-linked account.
                        searchedFriend = ListItem(
                            document.id,
                            document.getString("name"),
                            document.getString("email"),
                            document.getString("photoUrl"),
                            null,
                        )
                        val name = dialogLayout.findViewById<TextView>(R.id.search_name)
                        name.text = searchedFriend?.title
                        val emailView = dialogLayout.findViewById<TextView>(R.id.search_email)
                        emailView.text = getString(R.string.dialog_friend_confirm_add, searchedFriend?.subtitle)

                        GlideUtils.getRequestManager(this)
                            .loadString(searchedFriend?.description)
                            .placeholder(R.drawable.ic_user_photo)
                            .circleCrop()
                            .into(dialogLayout.findViewById<ImageView>(R.id.search_photo))
                        dialogLayout.findViewById<View>(R.id.search_result).visibility = View.VISIBLE
                        addButton.isEnabled = true
                    }
                }
            }
            .addOnFailureListener {
                dialogLayout.findViewById<View>(R.id.search_progress).visibility = View.GONE
                error.setText(R.string.dialog_friend_error)
                error.visibility = View.VISIBLE
                addButton.visibility = View.GONE
                cancelButton.setText(R.string.dialog_button_close)
            }
    }

    /**
     * Adds or removes a friend link in one Firestore transaction. If showResult is true, it also
     * shows a dialog with the outcome. It returns the task, or null when no user is signed in,
     * which skips everything. Adding oneself writes a single fully authorised link.
     */
    private fun updateFriendship(friend: ListItem, choice: Int, showResult: Boolean): Task<Void>? {
        val user = currentUser ?: return null
        val friendReference =
            firestore.document("users/" + user.uid + "/friends/" + friend.id)
        val theirFriendReference =
            firestore.document("users/" + friend.id + "/friends/" + user.uid)
        val updateTask = firestore.runTransaction(Transaction.Function<Void> { transaction ->
            when (choice) {
                ADD_FRIEND -> {
                    if (user.uid == friend.id) {
                        // Add myself
                        val myFriend: MutableMap<String, Any?> = HashMap()
                        myFriend["authorize"] = true
                        myFriend["authorized"] = true
                        myFriend["selected"] = true
                        myFriend["timestamp"] = FieldValue.serverTimestamp()
                        myFriend["name"] = friend.title
                        myFriend["email"] = friend.subtitle
                        myFriend["photoUrl"] = friend.description
                        transaction.set(friendReference, myFriend)
                    } else {
                        // Both reads happen before any write, since Firestore transactions require
                        // reads first.
                        val myFriendExists = transaction.get(friendReference).exists()
                        val theirFriendExists = transaction.get(theirFriendReference).exists()

                        // Add authorization for my friend
                        if (!myFriendExists) {
                            val authorization: MutableMap<String, Any?> = HashMap()
                            authorization["authorize"] = true
                            authorization["authorized"] = false
                            authorization["selected"] = true
                            authorization["timestamp"] = FieldValue.serverTimestamp()
                            authorization["name"] = friend.title
                            authorization["email"] = friend.subtitle
                            authorization["photoUrl"] = friend.description
                            transaction.set(friendReference, authorization)
                        } else {
                            transaction.update(friendReference, "authorize", true, "selected", true)
                        }

                        // Add authorized for me
                        if (!theirFriendExists) {
                            val authorized: MutableMap<String, Any?> = HashMap()
                            authorized["authorize"] = false
                            authorized["authorized"] = true
                            authorized["selected"] = null
                            authorized["timestamp"] = FieldValue.serverTimestamp()
                            authorized["name"] = user.displayName
                            authorized["email"] = user.email
                            authorized["photoUrl"] = user.photoUrl?.toString() ?: ""
                            transaction.set(theirFriendReference, authorized)
                        } else {
                            transaction.update(theirFriendReference, "authorized", true)
                        }
                    }
                }

                // Removing deletes both directions, except for a self-link, where the two
                // references are the same document.
                REMOVE_FRIEND -> {
                    // Remove friend connection
                    transaction.delete(friendReference)
                    if (user.uid != friend.id) {
                        transaction.delete(theirFriendReference)
                    }
                }
            }
            null
        })
        // A silent call returns the bare task. showFriendInfo uses it when moving a link to a new
        // account id.
        if (!showResult) return updateTask
        val title = layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        if (choice == ADD_FRIEND) {
            title.setText(R.string.dialog_friend_add_title)
            title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_friend_add, 0, 0, 0)
        } else if (choice == REMOVE_FRIEND) {
            title.setText(R.string.dialog_friend_info_title)
            title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_help, 0, 0, 0)
        } else {
            return updateTask
        }
        val dialogLayout = layoutInflater.inflate(R.layout.dialog_friend_result, null) as ViewGroup
        val dialog = AlertDialog.Builder(this).setCustomTitle(title).setView(dialogLayout)
            .setPositiveButton(R.string.dialog_button_close, null)
            .create()
        dialog.show()
        val progress = dialogLayout.getChildAt(0)
        val resultMessage = dialogLayout.getChildAt(1) as TextView
        // The dialog is shown again if the user closed it while the transaction ran. On success
        // the friend list reloads.
        return updateTask.addOnSuccessListener {
            if (!dialog.isShowing) {
                dialog.show()
            }
            if (choice == ADD_FRIEND) {
                resultMessage.setText(R.string.dialog_friend_added)
                resultMessage.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.drawable.ic_check,
                    0,
                    0,
                )
            } else if (choice == REMOVE_FRIEND) {
                resultMessage.setText(R.string.dialog_friend_removed)
                resultMessage.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.drawable.ic_friend_removed,
                    0,
                    0,
                )
            }

            progress.visibility = View.GONE
            resultMessage.visibility = View.VISIBLE
            loadFriends()
        }.addOnFailureListener {
            if (!dialog.isShowing) {
                dialog.show()
            }
            resultMessage.setText(R.string.dialog_friend_error)
            resultMessage.setCompoundDrawablesWithIntrinsicBounds(
                0,
                R.drawable.ic_error,
                0,
                0,
            )
            progress.visibility = View.GONE
            resultMessage.visibility = View.VISIBLE
        }
    }

    /**
     * Explains sharing, with both the Help button and the in-text link opening the share help
     * screen.
     */
    private fun showShareHelpDialog() {
        val title = layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        title.setText(R.string.dialog_share_activity)
        val dialogLayout = layoutInflater.inflate(R.layout.dialog_share_help, null) as ViewGroup
        val dialog = AlertDialog.Builder(this).setCustomTitle(title).setView(dialogLayout)
            .setPositiveButton(
                R.string.dialog_button_help,
                DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                    val intent = Intent(this@ActivitySettingsDialog, ShareHelpActivity::class.java)
                    startActivity(intent)
                },
            )
            .setNegativeButton(R.string.dialog_button_close, null)
            .create()
        dialog.show()
        dialogLayout.findViewById<TextView>(R.id.share_help_link).setOnClickListener { _: View? ->
            dialog.dismiss()
            val intent = Intent(this@ActivitySettingsDialog, ShareHelpActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Asks before signing in, and launchLogin opens the sign-in flow only on confirmation.
     */
    private fun showLoginPrompt() {
        val title = layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        title.setText(R.string.dialog_login_title)
        AlertDialog.Builder(this).setCustomTitle(title).setMessage(R.string.dialog_login_message)
            .setPositiveButton(R.string.dialog_button_log_in) { _, _ -> launchLogin() }
            .setNegativeButton(R.string.dialog_button_no, null)
            .create().show()
    }

    /**
     * Reloads the user before deciding. If the e-mail is now verified, the dialog closes and the
     * cached user is refreshed, but the share switch stays off until toggled again. Otherwise it
     * shows the address and enables Resend.
     */
    private fun showEmailVerificationDialog() {
        val title = layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        title.setText(R.string.dialog_verify_email_title)
        val dialogLayout =
            layoutInflater.inflate(R.layout.dialog_verification_email, null)
        val dialog = AlertDialog.Builder(this).setCustomTitle(title).setView(dialogLayout)
            .setPositiveButton(
                R.string.dialog_button_resend_email,
            ) { _, _ ->
                val lastTime = prefs.getLong("last_email_resend_time", 0)
                val currentTime = System.currentTimeMillis()
                // Resends are limited to one per 10 minutes (600000 ms). For example, with no
                // stored time the stored value is 0, so the first resend is always allowed. The
                // time is stored only after a successful send.
                if (currentTime - lastTime > 10 * 60 * 1000) {
                    currentUser?.sendEmailVerification()
                        ?.addOnSuccessListener {
                            prefs.edit().putLong("last_email_resend_time", currentTime).apply()
                            alert(R.string.dialog_verify_email_sent, R.string.dialog_verify_send_title).show()
                        }
                } else {
                    alert(R.string.dialog_verify_email_not_sent, R.string.dialog_verify_send_title).show()
                }
            }.setNegativeButton(R.string.dialog_button_close, null)
            .create()
        dialog.show()
        val resendButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        resendButton.isEnabled = false
        currentUser?.reload()?.addOnCompleteListener {
            if (currentUser?.isEmailVerified == true) {
                dialog.dismiss()
                refreshCurrentUser()
            } else {
                val message = dialogLayout.findViewById<TextView>(R.id.verification_message)
                dialogLayout.findViewById<ProgressBar>(R.id.verification_progress).visibility = View.GONE
                message.visibility = View.VISIBLE
                message.text = getString(R.string.dialog_verify_message, currentUser?.email)
                resendButton.isEnabled = true
            }
        }
    }

    /**
     * Handles the sign-in result: a brand-new unverified account is sent a verification e-mail at
     * once, and a failure with an error shows a toast. In every case sharing is set to whether
     * sign-in succeeded and the switch is refreshed, which re-runs the switch's verification
     * check.
     */
    private fun handleSignInResult(requestCode: Int, result: ActivityResult) {
        val intent = result.data
        val resultCode = result.resultCode
        if (requestCode == RC_SIGN_IN) {
            val response = IdpResponse.fromResultIntent(intent)
            if (resultCode == RESULT_OK) {
                refreshCurrentUser()
                val user = currentUser ?: return
                val metadata = user.metadata
                // Newly created account: send the verification e-mail right away
                if (metadata != null && metadata.creationTimestamp == metadata.lastSignInTimestamp) {
                    if (!user.isEmailVerified) {
                        user.sendEmailVerification().addOnSuccessListener {
                            // Recording the send time makes the verification dialog's 10-minute
                            // resend limit count this e-mail.
                            prefs.edit().putLong("last_email_resend_time", System.currentTimeMillis())
                                .apply()
                        }
                    }
                }
            } else {
                if (response?.error != null) {
                    Toast.makeText(this, R.string.toast_error_occurred, Toast.LENGTH_SHORT).show()
                }
            }
            shareActivity = resultCode == RESULT_OK
            updateShareSwitch()
        }
    }

    /**
     * Starts the sign-in flow with Google and e-mail providers. The terms and privacy links both
     * use the privacy policy URL string.
     */
    private fun launchLogin() {
        // Choose authentication providers
        val providers = listOf(
            AuthUI.IdpConfig.GoogleBuilder().build(),
            AuthUI.IdpConfig.EmailBuilder().build(),
        )

        // Create and launch sign-in intent
        signInLauncher.launch(
            AuthUI.getInstance().createSignInIntentBuilder()
                .setAvailableProviders(providers).setLogo(R.drawable.ic_logo)
                .setTheme(R.style.LoginTheme).setTosAndPrivacyPolicyUrls(
                    getString(R.string.privacy_policy_url),
                    getString(R.string.privacy_policy_url),
                )
                .setIsSmartLockEnabled(true, true)
                .build(),
        )
    }

    // ==================================
    // Initial creating elements and tabs
    // ==================================
    override fun onCreate(savedInstanceState: Bundle?) {
        // setContentView comes first because loadGoalValues looks up the goal fields.
        // loadNumberFormats must precede setupTabs, whose fuel and goal tabs use the units and
        // formats.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_activity_settings)

        prefs = getSharedPreferences("last_values", MODE_PRIVATE)
        firestore = FirebaseFirestore.getInstance()
        intentUri = intent.data
        // A data URI switches to reading fuel and goals from that URI and leaves out the share
        // tab.
        isStandalone = intentUri == null

        loadGoalValues()
        loadNumberFormats()
        setupTabs()

        // Saving returns every current value plus the two changed flags. The caller decides what
        // to keep. goalSelected is -1 when no goal is selected.
        findViewById<Button>(R.id.save_button).setOnClickListener { _: View? ->
            val resultIntent =
                Intent().putExtra("fuel_changed", fuelChanged)
                    .putExtra("last_fuel_consumption", fuelConsumption)
                    .putExtra("last_fuel_price", fuelPrice)
                    .putExtra("goal_changed", goalChanged)
                    .putExtra("last_goal_selected", goalSelected)
                    .putExtra("last_goal_earnings", goalEarnings)
                    .putExtra("last_goal_distance", goalDistance)
                    .putExtra("last_goal_duration", goalDuration)
                    .putExtra("last_goal_trips", goalTrips)
                    .putExtra("share_activity", shareActivity)
            setResult(RESULT_OK, resultIntent)
            finish()
        }
        findViewById<Button>(R.id.reset_button).setOnClickListener { _: View? -> resetGoalFields() }
        // Cancel finishes without setting a result, so the caller gets the default cancelled
        // result.
        findViewById<Button>(R.id.cancel_button).setOnClickListener { _: View? -> finish() }
    }

    /**
     * Friend selections are written back only if the friends tab was built, which happens only in
     * standalone mode.
     */
    override fun onDestroy() {
        if (::friendAdapter.isInitialized) {
            saveFriendSelections(friendAdapter.checkedStates)
        }
        super.onDestroy()
    }

    /**
     * RC_SIGN_IN only tags results from signInLauncher. REMOVE_FRIEND and ADD_FRIEND are the
     * choice codes for updateFriendship.
     */
    companion object {
        private const val RC_SIGN_IN = 251
        private const val REMOVE_FRIEND = 0
        private const val ADD_FRIEND = 1
    }
}
