/*
 * Shows one recorded trip from a period and lets the user correct its times, distances, category,
 * surge multiplier, fare, toll, cash, adjustment, status, rider name and note, then writes the
 * trip back and recomputes the period's totals. The trip row arrives through a cursor loader.
 * loadTripFromCursor copies it into fields and into a saved baseline, then starts the category
 * loader, whose bindCategories picks the trip's rate card. Every edit path (drag, typing, dialogs,
 * spinner, switch) changes a field and calls recalculateAndRender, which derives fare parts, fees,
 * fuel and hourly earnings, refreshes the views and sets the unsaved flag by comparing against the
 * baseline. Back, home, navigation and the receipt action go through showSaveDialog while that
 * flag is set. resetEditState makes the current values the new baseline after a save or before
 * another trip loads.
 */
package com.syvabex.driverearnings

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.format.DateUtils
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import com.bumptech.glide.Glide
import com.google.maps.android.PolyUtil
import com.syvabex.driverearnings.data.Contract as TripContract
import com.syvabex.driverearnings.utils.AddressLookup
import com.syvabex.driverearnings.utils.HtmlUtils
import com.syvabex.driverearnings.utils.NumberUtils
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Implements the loader callbacks itself, so both loaders report to the same onLoadFinished and
 * are told apart by their ids.
 */
class TripActivity : AppCompatActivity(), LoaderManager.LoaderCallbacks<Cursor> {

    companion object {
        /**
         * Values of the trip_mode column. The even ones (completed, canceled) are the modes with a
         * fare and a receipt, and the odd ones (to home, paused) have neither. Several checks rely
         * on this split through mode % 2 or an odd difference between two modes.
         */
        private const val MODE_TRIP_COMPLETED = 0
        private const val MODE_TRIP_TO_HOME = 1
        private const val MODE_TRIP_CANCELED = 2
        private const val MODE_TRIP_PAUSED = 3

        /**
         * Loader ids; onLoadFinished uses them to route a cursor to loadTripFromCursor or
         * bindCategories.
         */
        private const val LOADER_TRIP = 1
        private const val LOADER_CATEGORIES = 2

        /**
         * Key in the "last_values" preferences that remembers whether the fuel cost is shown; a
         * missing key reads as true.
         */
        private const val PREFERENCE_SHOW_FUEL = "show_fuel"

        // A press shorter than this counts as a tap, not a drag
        private const val MIN_DRAG_DURATION = 100L

        // Pseudo trip indexes passed to the save dialog
        private const val GO_TO_RECEIPT = -3
        private const val DISMISS_TRIP = -1
    }

    /**
     * Set from updateTitleAndDirty by recalculateAndRender and by the rider/note blur listener;
     * while true, back, home, navigation and the receipt action ask to save first.
     */
    private var hasUnsavedChanges: Boolean = false
    /**
     * Becomes true once the missing-category dialog is dismissed and is set false again only in
     * onCreate, so clearCategory stops offering that dialog for the rest of this activity's life.
     */
    private var categoryDialogShown: Boolean = false
    private var showFuel: Boolean = false
    /**
     * Raised in onCreateLoader for the trip loader and lowered on its first delivery, so a later
     * redelivery of the same loader does not overwrite edits in progress; each restartLoader
     * raises it again.
     */
    private var loadingTrip: Boolean = false
    private lateinit var prefs: SharedPreferences
    /**
     * Built from the trip row's period_id; it stays null until the first trip has loaded, which
     * onNavigationClick uses to ignore the arrows before then.
     */
    private var periodUri: Uri? = null
    private lateinit var currentTripUri: Uri
    /**
     * Ids of the trips the user can step through, in the order the intent passed them; tripIndex
     * is the position of the trip on screen.
     */
    private lateinit var tripIds: LongArray
    private var tripIndex: Int = 0
    /**
     * Unit label appended to displayed distances; it never changes the stored numbers.
     */
    private var distanceUnit: String = ""
    private lateinit var numberFormat: NumberFormat
    private lateinit var currencyFormat: NumberFormat
    /**
     * Fraction digits of the chosen currency, used to round money and to build the format of the
     * dialog edit fields; 2 for a currency with cents.
     */
    private var currencyDigits: Int = 0
    private var tripNumber: Int = 0
    /**
     * mode is the working value that the status spinner changes; savedMode is its baseline for the
     * dirty check and for deciding when the options menu must be rebuilt.
     */
    private var mode: Int = 0
    private var savedMode: Int = 0
    private var inProgress: Boolean = false
    private var withRider: Boolean = false
    /**
     * Each value below that has a saved… twin keeps the loaded or last saved value in that twin;
     * updateTitleAndDirty compares the pairs to decide whether there are unsaved changes.
     */
    private var categoryName: String = ""
    private var savedCategoryName: String = ""
    private var riderName: String = ""
    private var savedRiderName: String = ""
    private var note: String = ""
    private var savedNote: String = ""
    /**
     * Fare before surge, in currency units; toUberFee and toFuel are the deductions that
     * recalculateAndRender derives from it and from the distances.
     */
    private var fare: Float = 0f
    private var savedFare: Float = 0f
    private var toUberFee: Float = 0f
    private var toFuel: Float = 0f
    /**
     * Rate card of the selected category, copied from its chip's tag bundle by applyCategory;
     * uberFee is a percentage taken from fare plus surge.
     */
    private var baseFare: Float = 0f
    private var minFare: Float = 0f
    private var perMinute: Float = 0f
    private var perDistance: Float = 0f
    private var cancelFee: Float = 0f
    private var uberFee: Float = 0f
    /**
     * Fuel consumption and price handed in through the intent; the fuel cost is distance × price ÷
     * consumption.
     */
    private var lastFuelConsumption: Float = 0f
    private var lastFuelPrice: Float = 0f
    /**
     * Surge multiplier in tenths: 10 means 1.0x and 15 means 1.5x, so the surge on top of the fare
     * is (surgeRate × 0.1 − 1) × fare.
     */
    private var surgeRate: Int = 0
    private var savedSurgeRate: Int = 0
    /**
     * Net result written to trip_earnings; it always deducts toFuel, even while showFuel hides the
     * fuel line.
     */
    private var earnings: Float = 0f
    private var toll: Float = 0f
    private var savedToll: Float = 0f
    private var cash: Float = 0f
    private var savedCash: Float = 0f
    private var adjust: Float = 0f
    private var savedAdjust: Float = 0f
    /**
     * Matters only for canceled trips: true charges the category's cancel fee as the rate-card
     * fare, false compares the fare against 0.
     */
    private var flatFare: Boolean = false
    private var savedFlatFare: Boolean = false
    /**
     * Times are in seconds and distances in hundredths of the distance unit, so 1234 means 12.34.
     * Each …Adjust value is the pending change on top of the stored value, is zeroed by
     * resetEditState and marks the trip dirty while non-zero.
     */
    private var onHoldTime: Int = 0
    private var onHoldTimeAdjust: Int = 0
    private var onTripTime: Int = 0
    private var onTripTimeAdjust: Int = 0
    private var onHoldDist: Int = 0
    private var onHoldDistAdjust: Int = 0
    private var onTripDist: Int = 0
    private var onTripDistAdjust: Int = 0
    /**
     * Filled asynchronously by the address lookup callbacks and shown by onAddressesClick.
     */
    private var pickupAddress: String = ""
    private var destinationAddress: String = ""
    /**
     * Encoded polylines from the trip row; an empty string means no path was recorded, and loadMap
     * hides the map parts accordingly.
     */
    private var onHoldPath: String = ""
    private var onTripPath: String = ""

    // MARK: Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip)

        // Runs first because it creates currencyFormat and currencyDigits, which every money
        // display and dialog later uses.
        loadPreferences()

        prefs = getSharedPreferences("last_values", Context.MODE_PRIVATE)
        showFuel = prefs.getBoolean(PREFERENCE_SHOW_FUEL, true)

        // Formats the fee percentage shown in the breakdown, with up to two decimals, so 25 or
        // 12.5 show as plain numbers.
        numberFormat = NumberFormat.getInstance(Locale.getDefault())
        numberFormat.maximumFractionDigits = 2

        // recalculateAndRender and the drag handlers move focus to this container; taking focus
        // hides the keyboard, and the edit field that loses focus runs its blur handler, which
        // commits its typed value.
        findViewById<LinearLayout>(R.id.trip_activity_linearlayout).onFocusChangeListener =
            View.OnFocusChangeListener { view, hasFocus -> onContainerFocusChanged(view, hasFocus) }

        // Without a trip URI or an id list, setup stops here: no listeners are attached and no
        // loader starts.
        val data = intent.data ?: return
        currentTripUri = data
        lastFuelConsumption = intent.getFloatExtra("last_fuel_consumption", 0f)
        lastFuelPrice = intent.getFloatExtra("last_fuel_price", 0f)
        val tripIds = intent.getLongArrayExtra("trip_ids") ?: return
        this.tripIds = tripIds
        // Finds the position of the opened trip in tripIds; if the id is absent tripIndex stays 0,
        // and with duplicates the last match wins.
        val currentId = ContentUris.parseId(currentTripUri)
        val lastIndex = this.tripIds.size - 1
        if (lastIndex >= 0) {
            for (i in 0..lastIndex) {
                if (this.tripIds[i] == currentId) tripIndex = i
            }
        }

        // setupNavigationButtons needs the tripIndex found above, and setupStatusSpinner installs
        // the adapter in which loadTripFromCursor later sets the selection.
        setupScrollTouch()
        setupOnTripDistDrag()
        setupOnTripTimeDrag()
        setupOnHoldDistDrag()
        setupOnHoldTimeDrag()
        setupDialogClicks()
        setupStatusSpinner()
        setupRiderNoteFocus()
        setupNavigationButtons()
        setupEditorActions()

        hasUnsavedChanges = false
        categoryDialogShown = false

        // Underlined to mark the adjustment amount as tappable; tapping it opens the same dialog
        // as the menu item.
        findViewById<TextView>(R.id.trip_adjustment_textview).paintFlags =
            findViewById<TextView>(R.id.trip_adjustment_textview).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.trip_adjustment_textview).setOnClickListener { showAdjustDialog() }

        // Tapping the map area lists the looked-up pickup and destination addresses; the second
        // child of the map group opens the full path screen, and only when at least one path
        // exists.
        findViewById<ConstraintLayout>(R.id.trip_path_map_layout).setOnClickListener { view -> onAddressesClick(view) }
        (findViewById<ViewGroup>(R.id.trip_path_map_group).getChildAt(1)).setOnClickListener {
            if (onHoldPath.isNotEmpty() || onTripPath.isNotEmpty()) openPathMap()
        }

        // The trip loader drives everything else: its first delivery fills the screen and then
        // starts the category loader.
        LoaderManager.getInstance(this).initLoader(LOADER_TRIP, null, this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_trip, menu)
        return true
    }

    /**
     * Runs at creation and again after each invalidateOptionsMenu; the receipt icon looks disabled
     * for to-home and paused trips, which have no receipt.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val itemFuel = menu.findItem(R.id.action_fuel)
        itemFuel.isChecked = showFuel
        itemFuel.icon = ContextCompat.getDrawable(this, if (showFuel) R.drawable.ic_fuel_on else R.drawable.ic_fuel_off)
        val itemReceipt = menu.findItem(R.id.action_receipt)
        itemReceipt.icon = ContextCompat.getDrawable(this, if (mode == MODE_TRIP_TO_HOME || mode == MODE_TRIP_PAUSED) R.drawable.ic_receipt_disabled else R.drawable.ic_receipt)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // With DISMISS_TRIP, saving or declining then closes the activity.
                if (hasUnsavedChanges) showSaveDialog(DISMISS_TRIP) else finish()
                return true
            }
            R.id.action_fuel -> {
                // The new state is the inverse of the item's current check mark. It is stored so
                // the choice persists across visits, and it changes only what is displayed, not
                // the earnings that saveTrip writes.
                showFuel = !item.isChecked
                prefs.edit().putBoolean(PREFERENCE_SHOW_FUEL, showFuel).apply()
                item.isChecked = showFuel
                item.icon = ContextCompat.getDrawable(this, if (showFuel) R.drawable.ic_fuel_on else R.drawable.ic_fuel_off)
                recalculateAndRender(false)
                return true
            }
            R.id.action_receipt -> {
                // Trips without a receipt get an explanation dialog instead of the receipt screen.
                if (mode == MODE_TRIP_TO_HOME || mode == MODE_TRIP_PAUSED) {
                    showNoReceiptDialog()
                } else if (hasUnsavedChanges) {
                    // With GO_TO_RECEIPT, the receipt opens once the save choice is made.
                    showSaveDialog(GO_TO_RECEIPT)
                } else {
                    openReceipt()
                }
                return true
            }
            R.id.action_edit_surge -> {
                showMultiplierDialog()
                return true
            }
            R.id.action_edit_toll -> {
                showTollDialog()
                return true
            }
            R.id.action_edit_cash -> {
                showCashDialog()
                return true
            }
            R.id.action_adjustment -> {
                showAdjustDialog()
                return true
            }
            R.id.action_save -> {
                // Order matters: saveTrip writes the current values, resetEditState makes them the
                // new baseline, and restarting the loader reloads the row so the screen matches
                // the database.
                saveTrip()
                resetEditState()
                LoaderManager.getInstance(this).restartLoader(LOADER_TRIP, null, this)
                Toast.makeText(this, R.string.trip_toast_saved, Toast.LENGTH_SHORT).show()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back follows the same rule as the home arrow: prompt while there are unsaved changes,
        // otherwise close.
        if (hasUnsavedChanges) showSaveDialog(DISMISS_TRIP) else finish()
    }

    // MARK: Loaders

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // restartLoader for the trip comes back through here, so loadingTrip is raised for every
        // fresh load.
        return when (id) {
            LOADER_TRIP -> {
                loadingTrip = true
                CursorLoader(this, currentTripUri,null, null, null, null)}
            LOADER_CATEGORIES -> CursorLoader(this, TripContract.CategoryEntry.categoryUri, null, null, null, null)
            else -> CursorLoader(this)
        }
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        when (loader.id) {
            LOADER_TRIP -> {
                // Only the first cursor after a start or restart is applied; later deliveries from
                // the same loader, such as after the row changes, are ignored so pending edits
                // survive.
                if(loadingTrip) {
                    loadingTrip = false
                    loadTripFromCursor(data)
                }

            }
            // Each category delivery rebuilds the chips, so later deliveries after that table
            // changes reselect the trip's category as well.
            LOADER_CATEGORIES -> bindCategories(data)
        }
    }

    /**
     * Neither handler keeps a reference to its cursor, so there is nothing to release.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {}

    // MARK: Data binding

    private fun loadTripFromCursor(data: Cursor) {
        // Only the first row is read; an empty cursor leaves the screen as it was.
        if (!data.moveToFirst()) return
        // Columns are found by name, so the order of the provider's columns does not matter.
        val periodIdColumnIndex = data.getColumnIndex("period_id")
        val tripInProgressColumnIndex = data.getColumnIndex("trip_in_progress")
        val tripNumberColumnIndex = data.getColumnIndex("trip_number")
        val tripModeColumnIndex = data.getColumnIndex("trip_mode")
        val tripCategoryColumnIndex = data.getColumnIndex("trip_category_name")
        val tripFareColumnIndex = data.getColumnIndex("trip_fare")
        val tripSurgeRateColumnIndex = data.getColumnIndex("trip_surge_rate")
        val tripToUberColumnIndex = data.getColumnIndex("trip_to_uber")
        val tripToFuelColumnIndex = data.getColumnIndex("trip_to_fuel")
        val tripTollColumnIndex = data.getColumnIndex("trip_toll")
        val tripCashColumnIndex = data.getColumnIndex("trip_cash")
        val tripAdjustColumnIndex = data.getColumnIndex("trip_adjust")
        val tripOnHoldTimeColumnIndex = data.getColumnIndex("trip_on_hold_time")
        val tripOnHoldDistColumnIndex = data.getColumnIndex("trip_on_hold_dist")
        val tripOnTripTimeColumnIndex = data.getColumnIndex("trip_on_trip_time")
        val tripOnTripDistColumnIndex = data.getColumnIndex("trip_on_trip_dist")
        val tripWithRiderColumnIndex = data.getColumnIndex("trip_with_rider")
        val tripOnHoldPathColumnIndex = data.getColumnIndex("trip_on_hold_path")
        val tripOnTripPathColumnIndex = data.getColumnIndex("trip_path")
        val tripRiderNameColumnIndex = data.getColumnIndex("trip_rider_name")
        val tripNoteColumnIndex = data.getColumnIndex("trip_note")
        // saveTrip needs this URI to rewrite the period's totals, and onNavigationClick treats it
        // as the sign that a trip has loaded.
        periodUri = ContentUris.withAppendedId(TripContract.PeriodEntry.periodUri,
                data.getLong(periodIdColumnIndex))

        tripNumber = data.getInt(tripNumberColumnIndex)
        mode = data.getInt(tripModeColumnIndex)
        // Switching between the receipt and no-receipt modes changes the menu icons
        if (abs(mode - savedMode) % 2 == 1) invalidateOptionsMenu()
        // Stored as the baseline at once, so a freshly loaded trip never starts dirty because of
        // its mode.
        savedMode = mode
        // Integer flags stored as 1 for true; any other value reads as false.
        inProgress = data.getInt(tripInProgressColumnIndex) == 1
        withRider = data.getInt(tripWithRiderColumnIndex) == 1
        when (mode) {
            MODE_TRIP_COMPLETED -> title = getString(R.string.trip_title_trip_number, tripNumber)
            MODE_TRIP_TO_HOME -> title = getString(R.string.trip_title_to_home)
            MODE_TRIP_CANCELED -> title = getString(R.string.trip_title_canceled)
            MODE_TRIP_PAUSED -> title = getString(R.string.trip_title_pause)
        }
        // On-trip time stays editable for paused trips, but on-trip distance only for completed
        // ones; the drag handlers check the same modes.
        findViewById<EditText>(R.id.trip_on_trip_time_edittext).isEnabled = (mode == MODE_TRIP_COMPLETED || mode == MODE_TRIP_PAUSED)
        findViewById<EditText>(R.id.trip_on_trip_dist_edittext).isEnabled = mode == MODE_TRIP_COMPLETED
        // A null path column becomes an empty string, which loadMap treats as no path.
        onHoldPath = data.getString(tripOnHoldPathColumnIndex) ?: ""
        onTripPath = data.getString(tripOnTripPathColumnIndex) ?: ""

        loadMap()

        // Each loaded value is copied into its saved twin so updateTitleAndDirty starts from
        // equality.
        categoryName = data.getString(tripCategoryColumnIndex)
        savedCategoryName = categoryName
        fare = data.getFloat(tripFareColumnIndex)
        savedFare = fare
        surgeRate = data.getInt(tripSurgeRateColumnIndex)
        savedSurgeRate = surgeRate
        // Example: a fare of 10 with surgeRate 15 gives (1.5 − 1) × 10 = 5 of surge.
        val surgeAmount = (surgeRate * 0.1f - 1) * fare
        toUberFee = data.getFloat(tripToUberColumnIndex)
        toFuel = data.getFloat(tripToFuelColumnIndex)
        toll = data.getFloat(tripTollColumnIndex)
        savedToll = toll
        cash = data.getFloat(tripCashColumnIndex)
        savedCash = cash
        adjust = data.getFloat(tripAdjustColumnIndex)
        savedAdjust = adjust
        // A provisional value from stored numbers only; bindCategories soon calls
        // recalculateAndRender, which recomputes it with the rate card.
        earnings = fare + surgeAmount - toUberFee - toFuel + adjust

        onHoldTime = data.getInt(tripOnHoldTimeColumnIndex)
        onTripTime = data.getInt(tripOnTripTimeColumnIndex)
        onHoldDist = data.getInt(tripOnHoldDistColumnIndex)
        onTripDist = data.getInt(tripOnTripDistColumnIndex)
        riderName = data.getString(tripRiderNameColumnIndex)
        savedRiderName = riderName
        note = data.getString(tripNoteColumnIndex)
        savedNote = note

        // The first section's label reads as pause time for paused trips and as on-trip time
        // otherwise.
        findViewById<TextView>(R.id.trip_onhold_textview).setText(if (mode == MODE_TRIP_PAUSED) R.string.trip_on_pause else R.string.trip_on_trip)
        findViewById<EditText>(R.id.trip_on_hold_time_edittext).setText(DateUtils.formatElapsedTime(onHoldTime.toLong()))
        // Modes without an on-trip leg show a dash. Times are seconds, shown as mm:ss or h:mm:ss
        // by formatElapsedTime.
        findViewById<EditText>(R.id.trip_on_trip_time_edittext).setText(
                if (mode != MODE_TRIP_COMPLETED && mode != MODE_TRIP_PAUSED) "-" else DateUtils.formatElapsedTime(onTripTime.toLong()))
        // Example: onHoldDist 1234 shows as 12.34 followed by the unit.
        findViewById<EditText>(R.id.trip_on_hold_dist_edittext).setText(
                String.format(Locale.getDefault(), "%.2f %s", 0.01f * onHoldDist, distanceUnit))
        findViewById<EditText>(R.id.trip_on_trip_dist_edittext).setText(
                if (mode == MODE_TRIP_COMPLETED) String.format(Locale.getDefault(), "%.2f %s", 0.01f * onTripDist, distanceUnit) else "-")
        // The rider name box appears only for completed and canceled trips.
        if (mode == MODE_TRIP_COMPLETED || mode == MODE_TRIP_CANCELED) {
            findViewById<FrameLayout>(R.id.trip_activity_framelayout1).visibility = View.VISIBLE
            findViewById<EditText>(R.id.trip_rider_name_edittext).setText(riderName)
        } else {
            findViewById<FrameLayout>(R.id.trip_activity_framelayout1).visibility = View.GONE
        }
        findViewById<EditText>(R.id.trip_note_edittext).setText(note)

        // The spinner and switch listeners are removed while their state is set from the row, and
        // setupModeSpinner installs them again afterwards, so these assignments do not run the
        // listeners' mode and flat-fare handling.
        clearListeners()
        when (mode) {
            MODE_TRIP_COMPLETED -> {
                findViewById<Spinner>(R.id.trip_status_spinner).setSelection(0)
                findViewById<Switch>(R.id.trip_flat_fare_switch).visibility = View.GONE
            }
            MODE_TRIP_TO_HOME -> {
                findViewById<Switch>(R.id.trip_flat_fare_switch).visibility = View.GONE
            }
            MODE_TRIP_CANCELED -> {
                findViewById<Spinner>(R.id.trip_status_spinner).setSelection(1)
                // No flat-fare flag is stored: a canceled trip with a non-zero fare is taken as
                // charged a flat fee.
                flatFare = fare != 0f
                savedFlatFare = flatFare
                findViewById<Switch>(R.id.trip_flat_fare_switch).isChecked = flatFare
                findViewById<Switch>(R.id.trip_flat_fare_switch).visibility = View.VISIBLE
            }
            MODE_TRIP_PAUSED -> {
                findViewById<Switch>(R.id.trip_flat_fare_switch).visibility = View.GONE
            }
        }
        // The status spinner is offered only for finished trips that are completed or canceled,
        // the two states it can switch between.
        findViewById<Spinner>(R.id.trip_status_spinner).visibility = if (inProgress || mode == MODE_TRIP_TO_HOME || mode == MODE_TRIP_PAUSED) View.GONE else View.VISIBLE
        setupModeSpinner()

        // Started only after the trip fields are set, because bindCategories matches chips against
        // categoryName.
        LoaderManager.getInstance(this).initLoader(LOADER_CATEGORIES, null, this)
    }

    private fun bindCategories(data: Cursor) {
        // Rebuilds every chip on each delivery, so the list mirrors the cursor exactly.
        findViewById<LinearLayout>(R.id.trip_categories_linearlayout).removeAllViews()
        // Rewinds first, since a redelivered cursor may already sit past its last row.
        data.moveToPosition(-1)
        var selectedCategory: View? = null
        while (data.moveToNext()) {
            val categoryNameColumnIndex = data.getColumnIndex("category_name")
            val baseFareColumnIndex = data.getColumnIndex("category_base_fare")
            val minFareColumnIndex = data.getColumnIndex("category_min_fare")
            val perMinuteColumnIndex = data.getColumnIndex("category_per_minute")
            val perDistanceColumnIndex = data.getColumnIndex("category_per_distance")
            val cancelFeeColumnIndex = data.getColumnIndex("category_cancel_fee")
            val uberFeeColumnIndex = data.getColumnIndex("category_uber_fee")
            val name = data.getString(categoryNameColumnIndex)
            val horizontalChild = layoutInflater.inflate(R.layout.category_item, findViewById<LinearLayout>(R.id.trip_categories_linearlayout), false) as ViewGroup
            val child = horizontalChild.getChildAt(0) as TextView
            child.text = name
            // Negative rates from the table are clamped to zero before they reach the fare math.
            val baseFare = max(0f, data.getFloat(baseFareColumnIndex))
            val minFare = max(0f, data.getFloat(minFareColumnIndex))
            val perMinute = max(0f, data.getFloat(perMinuteColumnIndex))
            val perDistance = max(0f, data.getFloat(perDistanceColumnIndex))
            val cancelFee = max(0f, data.getFloat(cancelFeeColumnIndex))
            val uberFee = max(0f, data.getFloat(uberFeeColumnIndex))
            val bundle = Bundle()
            bundle.putString("category_name", name)
            bundle.putFloat("category_base_fare", baseFare)
            bundle.putFloat("category_min_fare", minFare)
            bundle.putFloat("category_per_minute", perMinute)
            bundle.putFloat("category_per_distance", perDistance)
            bundle.putFloat("category_cancel_fee", cancelFee)
            bundle.putFloat("category_uber_fee", uberFee)
            // The chip carries its own rates in a bundle, which highlightCategory later hands to
            // applyCategory.
            horizontalChild.tag = bundle
            horizontalChild.setOnClickListener { view -> onCategoryClicked(view) }
            // Matching is by exact name; if no chip matches, selectedCategory stays null and
            // highlightCategory clears the rate card.
            if (categoryName == name) {
                selectedCategory = horizontalChild
            }
            findViewById<LinearLayout>(R.id.trip_categories_linearlayout).addView(horizontalChild)
        }
        // All chips start dimmed; then the matching one, if any, is brightened and its rates
        // applied before the totals are recomputed.
        dimNonSelectedCategories()
        highlightCategory(selectedCategory)
        recalculateAndRender(false)
    }

    /**
     * Derives every displayed amount from the current values and marks the trip dirty or clean.
     * With withBaseFare true, as from the recalculate icon, the fare is replaced by the rate-card
     * fare; otherwise the fare is kept and only compared with the rate card.
     */
    private fun recalculateAndRender(withBaseFare: Boolean) {
        // Pulling focus off any edit field also hides the keyboard through the container's focus
        // listener.
        findViewById<LinearLayout>(R.id.trip_activity_linearlayout).requestFocus()
        // Paused trips count no on-trip time. Minutes and units are floats: 1230 seconds is 20.5
        // minutes, and 2050 hundredths is 20.5 units.
        val onTripTimeMinutes = (if (mode == MODE_TRIP_PAUSED) 0 else onTripTime + onTripTimeAdjust) / 60f
        val onHoldTimeMinutes = (onHoldTime + onHoldTimeAdjust) / 60f
        val onTripKilometers = 0.01f * (onTripDist + onTripDistAdjust)
        val onHoldKilometers = 0.01f * (onHoldDist + onHoldDistAdjust)

        // A canceled trip shows its whole time and distance in the on-hold fields and dashes in
        // the on-trip ones, matching how saveTrip stores it.
        if (mode == MODE_TRIP_CANCELED) {
            findViewById<EditText>(R.id.trip_on_hold_time_edittext).setText(DateUtils.formatElapsedTime((onHoldTime + onHoldTimeAdjust + onTripTime + onTripTimeAdjust).toLong()))
            findViewById<EditText>(R.id.trip_on_trip_time_edittext).setText("-")
            findViewById<EditText>(R.id.trip_on_hold_dist_edittext).setText(
                    String.format(Locale.getDefault(), "%.2f %s", 0.01f * (onHoldDist + onHoldDistAdjust + onTripDist + onTripDistAdjust), distanceUnit))
            findViewById<EditText>(R.id.trip_on_trip_dist_edittext).setText("-")
        } else {
            findViewById<EditText>(R.id.trip_on_hold_time_edittext).setText(DateUtils.formatElapsedTime((onHoldTime + onHoldTimeAdjust).toLong()))
            findViewById<EditText>(R.id.trip_on_trip_time_edittext).setText(
                    if (mode == MODE_TRIP_TO_HOME) "-"
                    else DateUtils.formatElapsedTime((onTripTime + onTripTimeAdjust).toLong()))
            findViewById<EditText>(R.id.trip_on_hold_dist_edittext).setText(
                    String.format(Locale.getDefault(), "%.2f %s", 0.01f * (onHoldDist + onHoldDistAdjust), distanceUnit))
            findViewById<EditText>(R.id.trip_on_trip_dist_edittext).setText(
                    if (mode == MODE_TRIP_COMPLETED) String.format(Locale.getDefault(), "%.2f %s", 0.01f * (onTripDist + onTripDistAdjust), distanceUnit) else "-")
        }

        var rateCardFare: Float = 0f
        var surgeAmount: Float = 0f
        // Trips still in progress keep their stored fare and fee; surgeAmount then stays 0 and the
        // rate-card label and icon are left unchanged.
        if (!inProgress) {
            var recalculatedSurge: Float = 0f
            if (mode == MODE_TRIP_COMPLETED) {
                // Example: base 2.50, 0.30 per minute and 1.00 per unit over 20 minutes and 10
                // units give 2.50 + 6 + 10 = 18.50, which is kept since it exceeds a minimum of 5;
                // at surgeRate 15 the recalculated surge is 9.25.
                rateCardFare = NumberUtils.roundToDecimals(max(minFare, baseFare + perMinute * onTripTimeMinutes + perDistance * onTripKilometers), currencyDigits)
                recalculatedSurge = NumberUtils.roundToDecimals((surgeRate * 0.1f - 1) * rateCardFare, currencyDigits)
                // The displayed surge follows the current fare; recalculatedSurge, based on the
                // rate card, is used only when withBaseFare replaces the fare.
                surgeAmount = NumberUtils.roundToDecimals((surgeRate * 0.1f - 1) * fare, currencyDigits)
            } else if (mode == MODE_TRIP_CANCELED && flatFare) {
                rateCardFare = cancelFee
                surgeAmount = 0f
            }
            // A canceled trip without flat fare, and the to-home and paused modes, leave the
            // rate-card fare at 0, so recalculating sets their fare to 0.
            if (withBaseFare) {
                fare = NumberUtils.roundToDecimals(rateCardFare, currencyDigits)
                surgeAmount = NumberUtils.roundToDecimals(recalculatedSurge, currencyDigits)
            }
            val difference = fare - rateCardFare
            val baseFareTextView = findViewById<TextView>(R.id.trip_base_fare_textview)
            // When fare equals the rate card the label has no sign and the recalculate icon is
            // hidden but keeps its space; otherwise the sign shows whether the fare is above (+)
            // or below (en dash) it.
            if (fare == rateCardFare) {
                baseFareTextView.text = HtmlUtils.fromHtml(getString(R.string.trip_fare, ""))
                findViewById<ImageView>(R.id.trip_recalculate_imageview).visibility = View.INVISIBLE
            } else {
                val prefix = if (difference > 0) "+" else "–"
                baseFareTextView.text = HtmlUtils.fromHtml(getString(R.string.trip_fare, prefix))
                findViewById<ImageView>(R.id.trip_recalculate_imageview).visibility = View.VISIBLE
            }
            // The fee is a percentage of fare plus surge, rounded up to hundredths: (18.50 + 9.25)
            // × 25% = 6.9375 becomes 6.94.
            toUberFee = NumberUtils.roundUpToHundredths((fare + surgeAmount) * uberFee * 0.01f)
        }

        // Fuel is charged on on-trip and on-hold distance together: 12 units at a price of 1.50
        // with consumption 12 gives 1.50.
        val distanceCost = NumberUtils.roundToDecimals((onTripKilometers + onHoldKilometers) * lastFuelPrice / lastFuelConsumption, currencyDigits)
        toFuel = distanceCost
        val fuel = if (showFuel) toFuel else 0f
        // earnings, which saveTrip stores, always deducts fuel; earningsForHourly deducts it only
        // while showFuel is on and drives the net, total and per-hour figures.
        earnings = fare + surgeAmount - toUberFee - toFuel + adjust
        val earningsForHourly = fare + surgeAmount - toUberFee - fuel + adjust
        val hourlyTimeMinutes = onHoldTimeMinutes + onTripTimeMinutes
        // The hourly rate is earnings per minute × 60, so 19.31 over 30 minutes gives 38.62; with
        // zero minutes it shows 0 instead of dividing by zero.
        val earningsPerHour = if (hourlyTimeMinutes != 0f) (earningsForHourly / hourlyTimeMinutes) * 60f else 0f

        // The headline amount is fare plus surge, before any deduction.
        findViewById<TextView>(R.id.trip_earnings_textview).text = currencyFormat.format(fare + surgeAmount)
        findViewById<TextView>(R.id.trip_multiplier_textview).text = String.format(Locale.getDefault(), "(%.1fx)", surgeRate * 0.1f)
        findViewById<TextView>(R.id.trip_uber_fee_textview).text = getString(R.string.trip_uber_fee, numberFormat.format(uberFee))
        findViewById<TextView>(R.id.trip_distance_fare_textview).text = formatSignedMoney(-toUberFee)
        findViewById<TextView>(R.id.trip_fuel_cost_textview).text = formatSignedMoney(-fuel)
        findViewById<TextView>(R.id.trip_adjustment_textview).text = formatSignedMoney(adjust)
        // The total adds the toll to the net amount.
        findViewById<TextView>(R.id.trip_receipt_total_fare_textview).text = currencyFormat.format(toll + earningsForHourly)
        findViewById<TextView>(R.id.trip_net_fare_textview).text = currencyFormat.format(earningsForHourly)
        findViewById<TextView>(R.id.trip_net_fare_per_hour_textview).text = currencyFormat.format(earningsPerHour)
        findViewById<TextView>(R.id.trip_toll_textview).text = currencyFormat.format(toll)
        findViewById<TextView>(R.id.trip_cash_textview).text = currencyFormat.format(cash)

        // The recalculate row appears only for trips that are finished and completed or canceled
        // (the even modes).
        findViewById<LinearLayout>(R.id.trip_recalculate_linearlayout).visibility = if (!inProgress && mode % 2 == 0) View.VISIBLE else View.GONE
        // A 1.0x multiplier, or any mode other than completed, blanks the multiplier label.
        if (surgeRate == 10 || mode != MODE_TRIP_COMPLETED) findViewById<TextView>(R.id.trip_multiplier_textview).text = ""
        // Each zero-valued part of the breakdown is hidden or blanked, so only non-zero lines
        // show.
        if (toUberFee == 0f) {
            findViewById<TextView>(R.id.trip_uber_fee_textview).visibility = View.GONE
            findViewById<TextView>(R.id.trip_distance_fare_textview).text = ""
        } else {
            findViewById<TextView>(R.id.trip_uber_fee_textview).visibility = View.VISIBLE
        }
        if (fuel == 0f) {
            findViewById<TextView>(R.id.trip_fuel_cost_title).visibility = View.GONE
            findViewById<TextView>(R.id.trip_fuel_cost_textview).text = ""
        } else {
            findViewById<TextView>(R.id.trip_fuel_cost_title).visibility = View.VISIBLE
        }
        if (adjust == 0f) {
            findViewById<LinearLayout>(R.id.trip_adjustment_linearlayout).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.trip_adjustment_linearlayout).visibility = View.VISIBLE
        }
        if (toll == 0f) {
            findViewById<TextView>(R.id.trip_toll_title).visibility = View.GONE
            findViewById<TextView>(R.id.trip_toll_textview).text = ""
        } else {
            findViewById<TextView>(R.id.trip_toll_title).visibility = View.VISIBLE
        }
        if (cash == 0f) {
            findViewById<TextView>(R.id.trip_cash_title).visibility = View.GONE
            findViewById<TextView>(R.id.trip_cash_textview).text = ""
        } else {
            findViewById<TextView>(R.id.trip_cash_title).visibility = View.VISIBLE
        }
        if (toll == 0f && cash == 0f) {
            findViewById<View>(R.id.trip_rule_line).visibility = View.GONE
        } else {
            findViewById<View>(R.id.trip_rule_line).visibility = View.VISIBLE
        }

        // Runs last so the dirty flag covers every value derived above, including a fare replaced
        // by withBaseFare.
        hasUnsavedChanges = updateTitleAndDirty()
    }

    /**
     * Returns true and prefixes the title with "* " when any adjustment is non-zero or any edited
     * value differs from its saved twin. Because && binds tighter than ||, the flat-fare
     * comparison counts only while the mode is canceled.
     */
    private fun updateTitleAndDirty(): Boolean {
        val modeTitle = when (mode) {
            MODE_TRIP_TO_HOME -> getString(R.string.trip_title_to_home)
            MODE_TRIP_CANCELED -> getString(R.string.trip_title_canceled)
            MODE_TRIP_PAUSED -> getString(R.string.trip_title_pause)
            else -> getString(R.string.trip_title_trip_number, tripNumber)
        }
        if (onHoldTimeAdjust != 0 || onTripTimeAdjust != 0 || onHoldDistAdjust != 0 || onTripDistAdjust != 0
                || savedFare != fare || surgeRate != savedSurgeRate || savedToll != toll || savedCash != cash
                || savedAdjust != adjust || savedMode != mode || mode == MODE_TRIP_CANCELED && savedFlatFare != flatFare
                || savedCategoryName != categoryName || savedRiderName != riderName || savedNote != note) {
            title = "* $modeTitle"
            return true
        } else {
            title = modeTitle
            return false
        }
    }

    // MARK: Category selection

    private fun onCategoryClicked(view: View) {
        // Categories can't be changed for to-home or paused trips, nor while a trip is in
        // progress.
        if (mode == MODE_TRIP_TO_HOME || mode == MODE_TRIP_PAUSED || inProgress) return
        dimNonSelectedCategories()
        highlightCategory(view)
        recalculateAndRender(false)
    }

    /**
     * null means no chip matched the trip's category, which clears the rate card instead.
     */
    private fun highlightCategory(selectedCategory: View?) {
        if (selectedCategory == null) {
            clearCategory()
            return
        }
        selectedCategory.findViewById<TextView>(R.id.category_item_textview).alpha = 1f
        // The bundle was attached to the chip in bindCategories.
        val bundle = selectedCategory.tag as Bundle
        applyCategory(bundle)
    }

    private fun applyCategory(bundle: Bundle) {
        categoryName = bundle.getString("category_name") ?: ""
        baseFare = bundle.getFloat("category_base_fare")
        minFare = bundle.getFloat("category_min_fare")
        perMinute = bundle.getFloat("category_per_minute")
        perDistance = bundle.getFloat("category_per_distance")
        cancelFee = bundle.getFloat("category_cancel_fee")
        uberFee = bundle.getFloat("category_uber_fee")
        findViewById<TextView>(R.id.trip_uber_fee_textview).text = getString(R.string.trip_uber_fee, numberFormat.format(uberFee))
    }

    /**
     * Used when the trip's category has no chip: offers the missing-category dialog, zeroes the
     * rate card and infers the fee percentage from the stored fee.
     */
    private fun clearCategory() {
        // Offered only until the dialog has been dismissed once, and only when the trip named a
        // category.
        if (!categoryDialogShown && !categoryName.isEmpty()) showNoCategoryDialog(categoryName)
        categoryName = ""
        baseFare = 0f
        minFare = 0f
        perMinute = 0f
        perDistance = 0f
        cancelFee = 0f
        // fare × surgeRate × 0.1 is fare plus surge, so the percentage is the stored fee over that
        // gross: a fee of 3.75 on fare 10 at surgeRate 15 gives 3.75 ÷ 15 × 100 = 25. A zero fare
        // or surge rate gives 0 instead of dividing by zero.
        uberFee = when {
            fare * surgeRate == 0f -> 0f
            else -> (toUberFee / (surgeRate * fare * 0.1f) * 100).roundToInt().toFloat()
        }
        findViewById<TextView>(R.id.trip_uber_fee_textview).text = getString(R.string.trip_uber_fee, numberFormat.format(uberFee))
    }

    /**
     * Sets every chip's label to 20% alpha; highlightCategory then restores the chosen one to
     * full.
     */
    private fun dimNonSelectedCategories() {
        for (i in 0 until findViewById<LinearLayout>(R.id.trip_categories_linearlayout).childCount) {
            findViewById<LinearLayout>(R.id.trip_categories_linearlayout)
                    .getChildAt(i)
                    .findViewById<TextView>(R.id.category_item_textview)
                    .alpha = 0.2f
        }
    }

    // MARK: Loading trip from intent / navigation

    private fun loadTripAt(index: Int) {
        // Points the screen at another trip: the URI is rebuilt from tripIds, the arrows are
        // enabled for the new position, pending edits are dropped and the trip loader restarts.
        currentTripUri = ContentUris.withAppendedId(TripContract.TripEntry.tripUri, tripIds[index])
        tripIndex = index
        findViewById<Button>(R.id.trip_previous_button).isEnabled = index != 0
        findViewById<Button>(R.id.trip_next_button).isEnabled = index != tripIds.size - 1
        // resetEditState also sets savedMode to the outgoing trip's mode, so loadTripFromCursor
        // rebuilds the menu only when the new trip's mode is of the other kind.
        resetEditState()
        LoaderManager.getInstance(this).restartLoader(LOADER_TRIP, null, this)
    }

    /**
     * Disables the arrow at each end of the list; with a single trip both are off.
     */
    private fun setupNavigationButtons() {
        if (tripIndex == 0) findViewById<Button>(R.id.trip_previous_button).isEnabled = false
        if (tripIndex == tripIds.size - 1) findViewById<Button>(R.id.trip_next_button).isEnabled = false
        val listener = View.OnClickListener { view -> onNavigationClick(view) }
        findViewById<Button>(R.id.trip_previous_button).setOnClickListener(listener)
        findViewById<Button>(R.id.trip_next_button).setOnClickListener(listener)
    }

    private fun onNavigationClick(view: View) {
        // The arrows do nothing until the first trip row has loaded.
        if (periodUri == null) return
        val newIndex = when (view.id) {
            R.id.trip_next_button -> tripIndex + 1
            R.id.trip_previous_button -> tripIndex - 1
            else -> return
        }
        // With pending edits, the save dialog receives the target index and moves there after Save
        // or No.
        if (hasUnsavedChanges) showSaveDialog(newIndex) else loadTripAt(newIndex)
    }

    // MARK: Dialog click setup

    private fun setupDialogClicks() {
        // The multiplier text, the underlined fare amount and the recalculate icon are the
        // tappable parts of the fare breakdown; the icon reruns the math with the rate-card fare.
        findViewById<TextView>(R.id.trip_multiplier_textview).setOnClickListener { showMultiplierDialog() }
        findViewById<TextView>(R.id.trip_earnings_textview).paintFlags =
            findViewById<TextView>(R.id.trip_earnings_textview).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.trip_earnings_textview).setOnClickListener { showFareDialog() }
        findViewById<ImageView>(R.id.trip_recalculate_imageview).setOnClickListener { recalculateAndRender(true) }
    }

    // MARK: Drag-edit focus/blur listeners
    // A horizontal drag changes the value step by step; a short tap opens the field for typing
    // or, if the value was changed, resets the change.

    private fun setupOnHoldDistDrag() {
        // Turns horizontal movement into a change of onHoldDistAdjust. The move since the previous
        // event, as a fraction of the field width, is multiplied by 25, so a drag across the full
        // width changes the distance by 25 hundredths. A float accumulator keeps small moves from
        // being lost between rounding steps.
        findViewById<EditText>(R.id.trip_on_hold_dist_edittext).setOnTouchListener(object : View.OnTouchListener {
            private var currentMoveFraction: Float = 0f
            private var originalMoveFraction: Float = 0f
            private var partialOnHoldDist: Float = 0f
            private var didMove: Boolean = false
            private var pressTime: Long = 0

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val viewWidth = v.width

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // An in-progress completed trip without a rider can't be edited here;
                        // returning false lets the event go elsewhere.
                        if (inProgress && !withRider && mode == MODE_TRIP_COMPLETED) {
                            return false
                        }

                        didMove = false
                        // Positions are fractions of the field width, so the editing speed does
                        // not depend on the screen size.
                        originalMoveFraction = event.rawX / viewWidth
                        partialOnHoldDist = onHoldDistAdjust.toFloat()
                        v.setBackgroundColor(ContextCompat.getColor(this@TripActivity, R.color.quickBackgroundValueActive))
                        pressTime = System.currentTimeMillis()
                        return true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        currentMoveFraction = event.rawX / viewWidth
                        val moveFractionDelta = (currentMoveFraction - originalMoveFraction) * 25
                        // Clamped so a drag can't take the total on-hold distance below zero.
                        partialOnHoldDist = max(-onHoldDist.toFloat(), partialOnHoldDist + moveFractionDelta)
                        // The field and the adjust change only when the rounded value changes;
                        // focus moves to the container so the field does not enter typing mode.
                        if (onHoldDistAdjust != partialOnHoldDist.roundToInt()) {
                            didMove = true
                            onHoldDistAdjust = partialOnHoldDist.roundToInt()
                            var totalOnHoldDist = onHoldDist + onHoldDistAdjust
                            // In canceled mode the field shows on-hold plus on-trip distance, as
                            // everywhere else on this screen.
                            if (mode == MODE_TRIP_CANCELED) totalOnHoldDist += onTripDist + onTripDistAdjust
                            (v as EditText).setText(String.format(Locale.getDefault(), "%.2f %s", 0.01f * totalOnHoldDist, distanceUnit))
                            findViewById<LinearLayout>(R.id.trip_activity_linearlayout).requestFocus()
                        }
                        // The reference point moves with each event, so every step is measured
                        // from the previous position.
                        originalMoveFraction = currentMoveFraction
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        // A tap, or a press shorter than MIN_DRAG_DURATION, opens the field for
                        // typing when nothing is adjusted; if an adjustment exists it is cleared
                        // instead (in canceled mode the on-trip one too).
                        if (!didMove || System.currentTimeMillis() - pressTime < MIN_DRAG_DURATION) {
                            if (onHoldDistAdjust == 0
                                    && (mode != MODE_TRIP_CANCELED || onTripDistAdjust == 0)) {
                                v.requestFocus()
                                v.setBackgroundColor(ContextCompat.getColor(this@TripActivity, R.color.quickBackgroundValue))
                                // Returning false lets the EditText handle the tap itself.
                                return false
                            }
                            onHoldDistAdjust = 0
                            if (mode == MODE_TRIP_CANCELED) onTripDistAdjust = 0
                        }
                        // The background shows whether a change is pending: plain when the adjust
                        // is zero, highlighted otherwise.
                        v.setBackgroundColor(ContextCompat.getColor(this@TripActivity,
                                if (onHoldDistAdjust == 0) R.color.quickBackgroundValue
                                else R.color.quickBackgroundValueChanged))
                        recalculateAndRender(false)
                    }
                }

                return false
            }
        })

        // On focus the field shows the bare number with a dot decimal, selected for typing; on
        // blur the number is parsed, turned into hundredths and stored as the difference from the
        // stored value. Example: typing 15.5 over a stored 1234 gives 1550 − 1234 = 316.
        findViewById<EditText>(R.id.trip_on_hold_dist_edittext).setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                // Outside completed mode the field edits the sum of on-hold and on-trip distance.
                val totalOnHoldDist = if (mode == MODE_TRIP_COMPLETED)
                    onHoldDist + onHoldDistAdjust
                else
                    onHoldDist + onHoldDistAdjust + onTripDist + onTripDistAdjust
                (view as EditText).setText(String.format(Locale.ENGLISH, "%.2f", 0.01f * totalOnHoldDist))
                view.selectAll()
                showKeyboard(view)
            } else {
                try {
                    val enteredDist = (NumberUtils.parseFloatOrZero((view as EditText).text.toString()) * 100).roundToInt()
                    if (mode == MODE_TRIP_COMPLETED) {
                        onHoldDistAdjust = enteredDist - onHoldDist
                        view.setText(String.format(Locale.getDefault(), "%.2f %s", 0.01f * (onHoldDist + onHoldDistAdjust), distanceUnit))
                    } else {
                        // The typed total minus the stored on-hold and the on-trip part leaves the
                        // on-hold adjust.
                        onHoldDistAdjust = enteredDist - (onHoldDist + onTripDist + onTripDistAdjust)
                        view.setText(String.format(Locale.getDefault(), "%.2f %s", 0.01f * (onHoldDist + onHoldDistAdjust + onTripDist + onTripDistAdjust), distanceUnit))
                    }
                    if (onHoldDistAdjust != 0)
                        view.setBackgroundColor(ContextCompat.getColor(this, R.color.quickBackgroundValueChanged))
                } catch (ex: NumberFormatException) {
                    val totalOnHoldDist = if (mode == MODE_TRIP_COMPLETED)
                        onHoldDist + onHoldDistAdjust
                    else
                        onHoldDist + onHoldDistAdjust + onTripDist + onTripDistAdjust
                    (view as EditText).setText(String.format(Locale.getDefault(), "%.2f %s", 0.01f * totalOnHoldDist, distanceUnit))
                    ex.printStackTrace()
                } finally {
                    // Runs whether parsing worked or not, refreshing totals and the dirty flag.
                    recalculateAndRender(false)
                }
            }
        }
    }

    private fun setupOnTripDistDrag() {
        // Same drag scheme as the on-hold distance, but only for finished completed trips and
        // without the canceled-mode totals.
        findViewById<EditText>(R.id.trip_on_trip_dist_edittext).setOnTouchListener(object : View.OnTouchListener {
            private var currentMoveFraction: Float = 0f
            private var originalMoveFraction: Float = 0f
            private var partialOnTripDist: Float = 0f
            private var didMove: Boolean = false
            private var pressTime: Long = 0

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val viewWidth = v.width

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (inProgress || mode != MODE_TRIP_COMPLETED) return false
                        didMove = false
                        originalMoveFraction = event.rawX / viewWidth
                        partialOnTripDist = onTripDistAdjust.toFloat()
                        v.setBackgroundColor(ContextCompat.getColor(this@TripActivity, R.color.quickBackgroundValueActive))
                        pressTime = System.currentTimeMillis()
                        return true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        currentMoveFraction = event.rawX / viewWidth
                        val moveFractionDelta = (currentMoveFraction - originalMoveFraction) * 25
                        partialOnTripDist = max(-onTripDist.toFloat(), partialOnTripDist + moveFractionDelta)
                        if (onTripDistAdjust != partialOnTripDist.roundToInt()) {
                            didMove = true
                            onTripDistAdjust = partialOnTripDist.roundToInt()
                            (v as EditText).setText(String.format(Locale.getDefault(), "%.2f %s", 0.01f * (onTripDist + onTripDistAdjust), distanceUnit))
                            findViewById<LinearLayout>(R.id.trip_activity_linearlayout).requestFocus()
                        }
                        originalMoveFraction = currentMoveFraction
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        if (!didMove || System.currentTimeMillis() - pressTime < MIN_DRAG_DURATION) {
                            if (onTripDistAdjust == 0) {
                                v.requestFocus()
                                v.setBackgroundColor(ContextCompat.getColor(this@TripActivity, R.color.quickBackgroundValue))
                                return false
                            }
                            onTripDistAdjust = 0
                        }
                        v.setBackgroundColor(ContextCompat.getColor(this@TripActivity,
                                if (onTripDistAdjust == 0) R.color.quickBackgroundValue
                                else R.color.quickBackgroundValueChanged))
                        recalculateAndRender(false)
                    }
                }

                return false
            }
        })

        findViewById<EditText>(R.id.trip_on_trip_dist_edittext).setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                (view as EditText).setText(String.format(Locale.ENGLISH, "%.2f", 0.01f * (onTripDist + onTripDistAdjust)))
                view.selectAll()
                showKeyboard(view)
            } else {
                try {
                    // The typed total in hundredths minus the stored value becomes the adjust, so
                    // 8.00 over a stored 750 gives 50.
                    onTripDistAdjust = (NumberUtils.parseFloatOrZero((view as EditText).text.toString()) * 100).roundToInt() - onTripDist
                    view.setText(String.format(Locale.getDefault(), "%.2f %s", 0.01f * (onTripDist + onTripDistAdjust), distanceUnit))
                    if (onTripDistAdjust != 0)
                        view.setBackgroundColor(ContextCompat.getColor(this, R.color.quickBackgroundValueChanged))
                } catch (ex: NumberFormatException) {
                    (view as EditText).setText(String.format(Locale.getDefault(), "%.2f %s", 0.01f * (onTripDist + onTripDistAdjust), distanceUnit))
                    ex.printStackTrace()
                } finally {
                    recalculateAndRender(false)
                }
            }
        }
    }

    private fun setupOnHoldTimeDrag() {
        // Same drag scheme for on-hold seconds: a full-width drag changes the time by 25 seconds,
        // and in canceled mode the field shows on-hold plus on-trip time.
        findViewById<EditText>(R.id.trip_on_hold_time_edittext).setOnTouchListener(object : View.OnTouchListener {
            private var currentMoveFraction: Float = 0f
            private var originalMoveFraction: Float = 0f
            private var partialOnHoldTimeAdjust: Float = 0f
            private var didMove: Boolean = false
            private var pressTime: Long = 0

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val viewWidth = v.width

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (inProgress && !withRider && mode == MODE_TRIP_COMPLETED) {
                            return false
                        }
                        didMove = false
                        originalMoveFraction = event.rawX / viewWidth
                        partialOnHoldTimeAdjust = onHoldTimeAdjust.toFloat()
                        v.setBackgroundColor(ContextCompat.getColor(this@TripActivity, R.color.quickBackgroundValueActive))
                        pressTime = System.currentTimeMillis()
                        return true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        currentMoveFraction = event.rawX / viewWidth
                        val moveFractionDelta = (currentMoveFraction - originalMoveFraction) * 25
                        partialOnHoldTimeAdjust = max(-onHoldTime.toFloat(), partialOnHoldTimeAdjust + moveFractionDelta)
                        if (onHoldTimeAdjust != partialOnHoldTimeAdjust.roundToInt()) {
                            didMove = true
                            onHoldTimeAdjust = partialOnHoldTimeAdjust.roundToInt()
                            var totalOnHoldTime = onHoldTime + onHoldTimeAdjust
                            if (mode == MODE_TRIP_CANCELED) totalOnHoldTime += onTripTime + onTripTimeAdjust
                            (v as EditText).setText(DateUtils.formatElapsedTime(totalOnHoldTime.toLong()))
                            findViewById<LinearLayout>(R.id.trip_activity_linearlayout).requestFocus()
                        }
                        originalMoveFraction = currentMoveFraction
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        if (!didMove || System.currentTimeMillis() - pressTime < MIN_DRAG_DURATION) {
                            if (onHoldTimeAdjust == 0
                                    && (mode != MODE_TRIP_CANCELED || onTripTimeAdjust == 0)) {
                                v.requestFocus()
                                v.setBackgroundColor(ContextCompat.getColor(this@TripActivity, R.color.quickBackgroundValue))
                                return false
                            }
                            onHoldTimeAdjust = 0
                            if (mode == MODE_TRIP_CANCELED) onTripTimeAdjust = 0
                        }
                        v.setBackgroundColor(ContextCompat.getColor(this@TripActivity,
                                if (onHoldTimeAdjust == 0) R.color.quickBackgroundValue
                                else R.color.quickBackgroundValueChanged))
                        recalculateAndRender(false)
                    }
                }

                return false
            }
        })

        // Keeps the typed digits in the hh:mm:ss form
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Reformats after each change: all digits are collected, zero-padded to six, and the
            // first six are read as hh, mm and ss. Example: typing 6 after 01:23:45 gives 0123456,
            // parsed as 123456 and shown as 12:34:56.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                var digits = 0
                try {
                    // With no digits left, or too many for an Int, digits stays 0 and the field
                    // reads 00:00:00.
                    digits = Integer.parseInt(s.toString().replace("[^0-9]".toRegex(), ""))
                } catch (ex: NumberFormatException) {
                    ex.printStackTrace()
                }
                val padded = String.format(Locale.getDefault(), "%06d", digits)
                val trimmed = padded.substring(0, 6)
                var hours: Int = 0
                var minutes: Int = 0
                var seconds: Int = 0
                try {
                    hours = Integer.parseInt(trimmed.substring(0, 2))
                    minutes = Integer.parseInt(trimmed.substring(2, 4))
                    seconds = Integer.parseInt(trimmed.substring(4, 6))
                } catch (ex: NumberFormatException) {
                    ex.printStackTrace()
                }
                // In canceled mode the stored on-hold, on-trip and pending on-trip adjust are all
                // subtracted, so the typed value is the whole total.
                onHoldTimeAdjust = (hours * 60 + minutes) * 60 + seconds -
                                (if (mode == MODE_TRIP_CANCELED)
                                    onHoldTime + onTripTime + onTripTimeAdjust
                                else onHoldTime)
                // The watcher is detached while it rewrites the text, or its own setText would
                // call it again.
                findViewById<EditText>(R.id.trip_on_hold_time_edittext).removeTextChangedListener(this)
                findViewById<EditText>(R.id.trip_on_hold_time_edittext).setText(
                        String.format(Locale.getDefault(), "%s:%s:%s", trimmed.substring(0, 2), trimmed.substring(2, 4), trimmed.substring(4, 6)))
                findViewById<EditText>(R.id.trip_on_hold_time_edittext).setSelection(start + before)
                findViewById<EditText>(R.id.trip_on_hold_time_edittext).addTextChangedListener(this)
            }
            override fun afterTextChanged(s: Editable) {}
        }
        // The watcher is attached only while the field has focus, so setText calls elsewhere don't
        // recompute the adjust; setText(view.text) runs it once to turn the elapsed-time display
        // into the hh:mm:ss form.
        findViewById<EditText>(R.id.trip_on_hold_time_edittext).setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                (view as EditText).addTextChangedListener(textWatcher)
                view.setText(view.text)
                view.selectAll()
                showKeyboard(view)
            } else {
                (view as EditText).removeTextChangedListener(textWatcher)
                // On blur the elapsed-time display returns, highlighted when any adjust it covers
                // is pending, and the totals are recomputed.
                if (mode == MODE_TRIP_CANCELED) {
                    view.setText(DateUtils.formatElapsedTime((onHoldTime + onHoldTimeAdjust + onTripTime + onTripTimeAdjust).toLong()))
                    if (onHoldTimeAdjust + onTripTimeAdjust != 0) view.setBackgroundColor(ContextCompat.getColor(this, R.color.quickBackgroundValueChanged))
                } else {
                    view.setText(DateUtils.formatElapsedTime((onHoldTime + onHoldTimeAdjust).toLong()))
                    if (onHoldTimeAdjust != 0) view.setBackgroundColor(ContextCompat.getColor(this, R.color.quickBackgroundValueChanged))
                }
                recalculateAndRender(false)
            }
        }
    }

    private fun setupOnTripTimeDrag() {
        // Same scheme for on-trip seconds, allowed only for completed and paused trips that are
        // not in progress.
        findViewById<EditText>(R.id.trip_on_trip_time_edittext).setOnTouchListener(object : View.OnTouchListener {
            private var currentMoveFraction: Float = 0f
            private var originalMoveFraction: Float = 0f
            private var partialOnTripTimeAdjust: Float = 0f
            private var didMove: Boolean = false
            private var pressTime: Long = 0

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val viewWidth = v.width

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (mode != MODE_TRIP_COMPLETED && mode != MODE_TRIP_PAUSED) return false
                        if (inProgress) return false
                        didMove = false
                        originalMoveFraction = event.rawX / viewWidth
                        partialOnTripTimeAdjust = onTripTimeAdjust.toFloat()
                        v.setBackgroundColor(ContextCompat.getColor(this@TripActivity, R.color.quickBackgroundValueActive))
                        pressTime = System.currentTimeMillis()
                        return true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        currentMoveFraction = event.rawX / viewWidth
                        val moveFractionDelta = (currentMoveFraction - originalMoveFraction) * 25
                        partialOnTripTimeAdjust = max(-onTripTime.toFloat(), partialOnTripTimeAdjust + moveFractionDelta)
                        if (onTripTimeAdjust != partialOnTripTimeAdjust.roundToInt()) {
                            didMove = true
                            onTripTimeAdjust = partialOnTripTimeAdjust.roundToInt()
                            findViewById<EditText>(R.id.trip_on_trip_time_edittext).setText(DateUtils.formatElapsedTime((onTripTime + onTripTimeAdjust).toLong()))
                            findViewById<LinearLayout>(R.id.trip_activity_linearlayout).requestFocus()
                        }
                        originalMoveFraction = currentMoveFraction
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        if (!didMove || System.currentTimeMillis() - pressTime < MIN_DRAG_DURATION) {
                            if (onTripTimeAdjust == 0) {
                                findViewById<EditText>(R.id.trip_on_trip_time_edittext).requestFocus()
                                findViewById<EditText>(R.id.trip_on_trip_time_edittext).setBackgroundColor(ContextCompat.getColor(this@TripActivity, R.color.quickBackgroundValue))
                                return false
                            }
                            onTripTimeAdjust = 0
                        }
                        findViewById<EditText>(R.id.trip_on_trip_time_edittext).setBackgroundColor(ContextCompat.getColor(this@TripActivity,
                                if (onTripTimeAdjust == 0) R.color.quickBackgroundValue
                                else R.color.quickBackgroundValueChanged))
                        recalculateAndRender(false)
                    }
                }

                return false
            }
        })

        // Keeps the typed digits in the hh:mm:ss form
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                var digits = 0
                try {
                    digits = Integer.parseInt(s.toString().replace("[^0-9]".toRegex(), ""))
                } catch (ex: NumberFormatException) {
                    ex.printStackTrace()
                }
                val padded = String.format(Locale.getDefault(), "%06d", digits)
                val trimmed = padded.substring(0, 6)
                var hours: Int = 0
                var minutes: Int = 0
                var seconds: Int = 0
                try {
                    hours = Integer.parseInt(trimmed.substring(0, 2))
                    minutes = Integer.parseInt(trimmed.substring(2, 4))
                    seconds = Integer.parseInt(trimmed.substring(4, 6))
                } catch (ex: NumberFormatException) {
                    ex.printStackTrace()
                }
                // Here the adjust is simply the typed seconds minus the stored on-trip time.
                onTripTimeAdjust = (hours * 60 + minutes) * 60 + seconds - onTripTime
                findViewById<EditText>(R.id.trip_on_trip_time_edittext).removeTextChangedListener(this)
                findViewById<EditText>(R.id.trip_on_trip_time_edittext).setText(
                        String.format(Locale.getDefault(), "%s:%s:%s", trimmed.substring(0, 2), trimmed.substring(2, 4), trimmed.substring(4, 6)))
                findViewById<EditText>(R.id.trip_on_trip_time_edittext).setSelection(start + before)
                findViewById<EditText>(R.id.trip_on_trip_time_edittext).addTextChangedListener(this)
            }
            override fun afterTextChanged(s: Editable) {}
        }
        findViewById<EditText>(R.id.trip_on_trip_time_edittext).setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                (view as EditText).addTextChangedListener(textWatcher)
                view.setText(view.text)
                view.selectAll()
                showKeyboard(view)
            } else {
                (view as EditText).removeTextChangedListener(textWatcher)
                view.setText(DateUtils.formatElapsedTime((onTripTime + onTripTimeAdjust).toLong()))
                if (onTripTimeAdjust != 0)
                    view.setBackgroundColor(ContextCompat.getColor(this, R.color.quickBackgroundValueChanged))
                recalculateAndRender(false)
            }
        }
    }

    // MARK: Trip editor

    private fun setupEditorActions() {
        // The Done key clears focus, which makes the field's blur handler commit the value, and
        // hides the keyboard; returning false keeps the default handling.
        val listener = TextView.OnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                v.clearFocus()
                hideKeyboard(v)
            }
            false
        }
        findViewById<EditText>(R.id.trip_on_hold_time_edittext).setOnEditorActionListener(listener)
        findViewById<EditText>(R.id.trip_on_trip_time_edittext).setOnEditorActionListener(listener)
        findViewById<EditText>(R.id.trip_on_hold_dist_edittext).setOnEditorActionListener(listener)
        findViewById<EditText>(R.id.trip_on_trip_dist_edittext).setOnEditorActionListener(listener)
        findViewById<EditText>(R.id.trip_rider_name_edittext).setOnEditorActionListener(listener)
        findViewById<EditText>(R.id.trip_note_edittext).setOnEditorActionListener(listener)
    }

    private fun setupRiderNoteFocus() {
        // Rider name and note are committed only on blur; the title and dirty flag are then
        // refreshed without recalculating any amount.
        val listener = View.OnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                when ((view as EditText).id) {
                    R.id.trip_note_edittext -> note = view.text.toString()
                    R.id.trip_rider_name_edittext -> riderName = view.text.toString()
                }
                hasUnsavedChanges = updateTitleAndDirty()
            }
        }
        findViewById<EditText>(R.id.trip_rider_name_edittext).onFocusChangeListener = listener
        findViewById<EditText>(R.id.trip_note_edittext).onFocusChangeListener = listener
    }

    private fun clearListeners() {
        findViewById<Spinner>(R.id.trip_status_spinner).onItemSelectedListener = null
        findViewById<Switch>(R.id.trip_flat_fare_switch).setOnCheckedChangeListener(null)
    }

    /**
     * Makes the current in-memory values the new baseline, so the dirty check starts clean, and
     * shows the map section again, which loadMap hides for a trip without a path.
     */
    private fun resetEditState() {
        hasUnsavedChanges = false
        onHoldTimeAdjust = 0
        onTripTimeAdjust = 0
        onHoldDistAdjust = 0
        onTripDistAdjust = 0
        savedFare = fare
        savedSurgeRate = surgeRate
        savedToll = toll
        savedCash = cash
        savedAdjust = adjust
        savedMode = mode
        savedFlatFare = flatFare
        savedCategoryName = categoryName
        savedRiderName = riderName
        savedNote = note
        val quickBackground = ContextCompat.getColor(this, R.color.quickBackgroundValue)

        findViewById<EditText>(R.id.trip_on_hold_time_edittext).setBackgroundColor(quickBackground)
        findViewById<EditText>(R.id.trip_on_trip_time_edittext).setBackgroundColor(quickBackground)
        findViewById<EditText>(R.id.trip_on_hold_dist_edittext).setBackgroundColor(quickBackground)
        findViewById<EditText>(R.id.trip_on_trip_dist_edittext).setBackgroundColor(quickBackground)
        findViewById<ConstraintLayout>(R.id.trip_path_map_layout).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.trip_activity_framelayout2).visibility = View.VISIBLE
    }

    // MARK: Saving

    private fun saveTrip() {
        // Writes the working values to the current trip row, then rebuilds the period's totals
        // from all trips in that period.
        val tripValues = ContentValues()
        tripValues.put("trip_mode", mode)
        // A canceled trip stores everything as on-hold time and distance, with the on-trip parts
        // zeroed.
        if (mode == MODE_TRIP_CANCELED) {
            tripValues.put("trip_on_hold_time", onHoldTime + onHoldTimeAdjust + onTripTime + onTripTimeAdjust)
            tripValues.put("trip_on_trip_time", 0)
            tripValues.put("trip_on_hold_dist", onHoldDist + onHoldDistAdjust + onTripDist + onTripDistAdjust)
            tripValues.put("trip_on_trip_dist", 0)
        } else {
            tripValues.put("trip_on_hold_time", onHoldTime + onHoldTimeAdjust)
            tripValues.put("trip_on_trip_time", onTripTime + onTripTimeAdjust)
            tripValues.put("trip_on_hold_dist", onHoldDist + onHoldDistAdjust)
            tripValues.put("trip_on_trip_dist", onTripDist + onTripDistAdjust)
        }
        // Trips without a fare store a 1.0x surge and leave category and rider name in the row as
        // they were.
        if (mode == MODE_TRIP_TO_HOME || mode == MODE_TRIP_PAUSED) {
            tripValues.put("trip_surge_rate", 10)
        } else {
            tripValues.put("trip_category_name", categoryName)
            tripValues.put("trip_surge_rate", surgeRate)
            tripValues.put("trip_rider_name", riderName)
        }
        // Toll and cash are kept only for completed trips; every other mode stores 0.
        if (mode == MODE_TRIP_COMPLETED) {
            tripValues.put("trip_toll", toll)
            tripValues.put("trip_cash", cash)
        } else {
            tripValues.put("trip_toll", 0)
            tripValues.put("trip_cash", 0)
        }
        tripValues.put("trip_fare", fare)
        tripValues.put("trip_adjust", adjust)
        tripValues.put("trip_to_uber", toUberFee)
        tripValues.put("trip_to_fuel", toFuel)
        tripValues.put("trip_earnings", earnings)
        tripValues.put("trip_note", note)
        contentResolver.update(currentTripUri, tripValues, null, null)

        // Recompute the totals of the period the trip belongs to
        val periodId = periodUri?.let { ContentUris.parseId(it) }
        // The totals are summed from the stored rows after the update above, so the trip just
        // written counts with its new values.
        val projection = arrayOf(
                "trip_mode",
                "trip_earnings",
                "trip_to_fuel",
                "trip_cash",
                "trip_on_hold_time",
                "trip_on_trip_time",
                "trip_on_hold_dist",
                "trip_on_trip_dist")
        val selection = "period_id=?"
        val selectionArgs = arrayOf(periodId.toString())

        val cursor = contentResolver.query(TripContract.TripEntry.tripUri, projection, selection, selectionArgs, null)

        cursor?.use {
            val modeColumnIndex = it.getColumnIndex("trip_mode")
            val earningsColumnIndex = it.getColumnIndex("trip_earnings")
            val toFuelColumnIndex = it.getColumnIndex("trip_to_fuel")
            val cashColumnIndex = it.getColumnIndex("trip_cash")
            val onHoldTimeColumnIndex = it.getColumnIndex("trip_on_hold_time")
            val onTripTimeColumnIndex = it.getColumnIndex("trip_on_trip_time")
            val onHoldDistColumnIndex = it.getColumnIndex("trip_on_hold_dist")
            val onTripDistColumnIndex = it.getColumnIndex("trip_on_trip_dist")
            var totalEarnings = 0f
            var totalToFuel = 0f
            var totalCash = 0f
            var totalDuration = 0
            var totalDistance = 0
            var numberOfTrips = 0
            while (it.moveToNext()) {
                val tripMode = it.getInt(modeColumnIndex)
                val tripEarnings = it.getFloat(earningsColumnIndex)
                // Only completed trips count toward the number of trips, but every trip's
                // earnings, fuel, cash, time and distance are summed.
                if (tripMode == MODE_TRIP_COMPLETED) numberOfTrips++
                val tripToFuel = it.getFloat(toFuelColumnIndex)
                val tripCash = it.getFloat(cashColumnIndex)
                // Paused trips add only their on-hold (pause) time to the duration.
                val tripTime = it.getInt(onHoldTimeColumnIndex) + (if (tripMode == MODE_TRIP_PAUSED) 0 else it.getInt(onTripTimeColumnIndex))
                val tripDistance = it.getInt(onHoldDistColumnIndex) + it.getInt(onTripDistColumnIndex)
                totalEarnings += tripEarnings
                totalToFuel += tripToFuel
                totalCash += tripCash
                totalDuration += tripTime
                totalDistance += tripDistance
            }
            val periodValues = ContentValues()
            periodValues.put("period_earnings", totalEarnings)
            periodValues.put("period_to_fuel", totalToFuel)
            periodValues.put("period_cash", totalCash)
            periodValues.put("period_duration", totalDuration)
            periodValues.put("period_distance", totalDistance)
            periodValues.put("period_number_of_trips", numberOfTrips)
            // Duration stays in seconds and distance in hundredths, as in the trip rows.
            periodUri?.let { uri -> contentResolver.update(uri, periodValues, null, null) }
        }
    }

    // MARK: Dialogs

    private fun showMultiplierDialog() {
        // Edits surgeRate as a decimal multiplier; the field is filled with a dot decimal and
        // limited to three characters, such as 1.5.
        @SuppressLint("InflateParams") val dialogTitleView = layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        dialogTitleView.setText(R.string.trip_dialog_multiplier_title)
        @SuppressLint("InflateParams") val dialogContentView = layoutInflater.inflate(R.layout.trip_dialog_editor, null)
        dialogContentView.findViewById<TextView>(R.id.trip_dialog_label).text = getString(R.string.trip_dialog_multiplier)
        val editText = dialogContentView.findViewById<EditText>(R.id.trip_dialog_edittext)
        editText.hint = String.format(Locale.getDefault(), "%.1f", 1f)
        editText.setText(String.format(Locale.ENGLISH, "%.1f", surgeRate * 0.1f))
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(3))
        val dialog = AlertDialog.Builder(this)
                .setCustomTitle(dialogTitleView)
                .setView(dialogContentView)
                .setPositiveButton(R.string.dialog_button_ok) { _, _ ->
                    val multiplier = editText.text.toString()
                    // Empty or unreadable input, such as a lone ".", reads as 0 and is rejected
                    // with the message below, as is anything under 1.0.
                    val multiplierFloat = if (multiplier.isEmpty()) 0f else NumberUtils.parseFloatOrZero(multiplier)
                    if (multiplierFloat < 1.0f) {
                        Toast.makeText(this, R.string.trip_dialog_multiplier_invalid, Toast.LENGTH_SHORT).show()
                    } else if (surgeRate != (multiplierFloat * 10).roundToInt()) {
                        surgeRate = (multiplierFloat * 10).roundToInt()
                        recalculateAndRender(false)
                    }
                }
                .create()
        // Asks for the soft keyboard to be open when the dialog appears.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        // The keyboard's Done key acts as the OK button; the listener is set after show(), when
        // the dialog's button can be fetched.
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            false
        }
    }

    /**
     * Edits the fare as the amount including surge and converts the entry back to the fare before
     * surge.
     */
    private fun showFareDialog() {
        @SuppressLint("InflateParams") val dialogTitleView = layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        dialogTitleView.setText(R.string.trip_dialog_fare_title)
        @SuppressLint("InflateParams") val dialogContentView = layoutInflater.inflate(R.layout.trip_dialog_editor, null)
        dialogContentView.findViewById<TextView>(R.id.trip_dialog_label).text = getString(R.string.trip_dialog_fare, currencyFormat.currency.symbol)
        val surgeAmount = if (mode == MODE_TRIP_COMPLETED)
            NumberUtils.roundToHundredths(fare * (surgeRate * 0.1f - 1))
        else
            0f
        val editText = dialogContentView.findViewById<EditText>(R.id.trip_dialog_edittext)
        editText.hint = currencyFormat.format(0L)
        editText.setText(String.format(Locale.ENGLISH, "%." + currencyDigits + "f", fare + surgeAmount))
        val dialog = AlertDialog.Builder(this)
                .setCustomTitle(dialogTitleView)
                .setView(dialogContentView)
                .setPositiveButton(R.string.dialog_button_ok) { _, _ ->
                    // Only the surge the field showed is taken off again.
                    val shownSurgeRate = if (mode == MODE_TRIP_COMPLETED) surgeRate else 10
                    // Example: 27.75 entered at surgeRate 15 gives 27.75 × 10 ÷ 15 = 18.50.
                    val baseFare = NumberUtils.parseFloatOrZero(editText.text.toString()) * 10 / shownSurgeRate
                    if (fare != NumberUtils.roundToHundredths(baseFare)) {
                        // The stored fare never drops below the category minimum.
                        fare = max(NumberUtils.roundToHundredths(baseFare), minFare)
                        recalculateAndRender(false)
                    }
                }
                .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            false
        }
    }

    /**
     * The toll is rounded to hundredths; while it is zero the field stays empty so the hint shows.
     */
    private fun showTollDialog() {
        @SuppressLint("InflateParams") val dialogTitleView = layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        dialogTitleView.setText(R.string.trip_dialog_toll_title)
        @SuppressLint("InflateParams") val dialogContentView = layoutInflater.inflate(R.layout.trip_dialog_editor, null)
        dialogContentView.findViewById<TextView>(R.id.trip_dialog_label).text = getString(R.string.trip_dialog_toll, currencyFormat.currency.symbol)
        val editText = dialogContentView.findViewById<EditText>(R.id.trip_dialog_edittext)
        editText.hint = currencyFormat.format(0L)
        if (toll != 0f) editText.setText(String.format(Locale.ENGLISH, "%." + currencyDigits + "f", toll))
        val dialog = AlertDialog.Builder(this)
                .setCustomTitle(dialogTitleView)
                .setView(dialogContentView)
                .setPositiveButton(R.string.dialog_button_ok) { _, _ ->
                    val newToll = NumberUtils.parseFloatOrZero(editText.text.toString())
                    if (toll != NumberUtils.roundToHundredths(newToll)) {
                        toll = NumberUtils.roundToHundredths(newToll)
                        recalculateAndRender(false)
                    }
                }
                .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            false
        }
    }

    /**
     * Cash is rounded to the currency's digits; while it is zero the field stays empty so the hint
     * shows.
     */
    private fun showCashDialog() {
        @SuppressLint("InflateParams") val dialogTitleView = layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        dialogTitleView.setText(R.string.trip_dialog_cash_title)
        @SuppressLint("InflateParams") val dialogContentView = layoutInflater.inflate(R.layout.trip_dialog_editor, null)
        dialogContentView.findViewById<TextView>(R.id.trip_dialog_label).text = getString(R.string.trip_dialog_cash, currencyFormat.currency.symbol)
        val editText = dialogContentView.findViewById<EditText>(R.id.trip_dialog_edittext)
        editText.hint = currencyFormat.format(0L)
        if (cash != 0f) editText.setText(String.format(Locale.ENGLISH, "%." + currencyDigits + "f", cash))
        val dialog = AlertDialog.Builder(this)
                .setCustomTitle(dialogTitleView)
                .setView(dialogContentView)
                .setPositiveButton(R.string.dialog_button_ok) { _, _ ->
                    val newCash = NumberUtils.parseFloatOrZero(editText.text.toString())
                    if (cash != NumberUtils.roundToDecimals(newCash, currencyDigits)) {
                        cash = NumberUtils.roundToDecimals(newCash, currencyDigits)
                        recalculateAndRender(false)
                    }
                }
                .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            false
        }
    }

    /**
     * The adjustment accepts negative numbers through the signed input type and is rounded to
     * hundredths.
     */
    private fun showAdjustDialog() {
        @SuppressLint("InflateParams") val dialogTitleView = layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        dialogTitleView.setText(R.string.trip_dialog_adjust_title)
        @SuppressLint("InflateParams") val dialogContentView = layoutInflater.inflate(R.layout.trip_dialog_editor, null)
        dialogContentView.findViewById<TextView>(R.id.trip_dialog_label).text = getString(R.string.trip_dialog_adjust, currencyFormat.currency.symbol)
        val editText = dialogContentView.findViewById<EditText>(R.id.trip_dialog_edittext)
        editText.hint = currencyFormat.format(0L)
        editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        if (adjust != 0f) editText.setText(String.format(Locale.ENGLISH, "%." + currencyDigits + "f", adjust))
        val dialog = AlertDialog.Builder(this)
                .setCustomTitle(dialogTitleView)
                .setView(dialogContentView)
                .setPositiveButton(R.string.dialog_button_ok) { _, _ ->
                    val newAdjust = NumberUtils.parseFloatOrZero(editText.text.toString())
                    if (adjust != NumberUtils.roundToHundredths(newAdjust)) {
                        adjust = NumberUtils.roundToHundredths(newAdjust)
                        recalculateAndRender(false)
                    }
                }
                .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            false
        }
    }

    /**
     * Tells the user the trip's category has no chip; dismissing it sets categoryDialogShown.
     */
    private fun showNoCategoryDialog(categoryName: String) {
        @SuppressLint("InflateParams") val dialogTitleView = layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        dialogTitleView.setText(R.string.trip_dialog_nocategory_title)
        AlertDialog.Builder(this)
                .setCustomTitle(dialogTitleView)
                .setMessage(getString(R.string.trip_dialog_nocategory_message, categoryName))
                .setPositiveButton(R.string.dialog_button_close, null)
                .setOnDismissListener { onNoCategoryDismissed(it) }
                .create().show()
    }

    private fun onNoCategoryDismissed(dialog: DialogInterface) {
        categoryDialogShown = true
    }

    /**
     * Explains why to-home and paused trips have no receipt.
     */
    private fun showNoReceiptDialog() {
        @SuppressLint("InflateParams") val dialogTitleView = layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        dialogTitleView.setText(R.string.trip_dialog_noreceipt_title)
        val dialog = AlertDialog.Builder(this)
                .setCustomTitle(dialogTitleView)
                .setMessage(R.string.trip_dialog_noreceipt_message)
                .setPositiveButton(R.string.dialog_button_close, null)
                .create()
        dialog.show()
    }

    /**
     * indexChange is a trip position, GO_TO_RECEIPT or DISMISS_TRIP. Save writes the trip and then
     * moves; No moves without writing; Cancel leaves everything as it is.
     */
    private fun showSaveDialog(indexChange: Int) {
        @SuppressLint("InflateParams") val dialogTitleView = layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        dialogTitleView.setText(R.string.trip_dialog_save_title)
        val dialog = AlertDialog.Builder(this)
                .setCustomTitle(dialogTitleView)
                .setMessage(R.string.trip_dialog_save_message)
                .setPositiveButton(R.string.dialog_button_save) { _, _ ->
                    saveTrip()
                    when (indexChange) {
                        GO_TO_RECEIPT -> {
                            openReceipt()
                            // After the receipt opens the saved values become the baseline, so
                            // coming back here does not prompt again.
                            resetEditState()
                        }
                        DISMISS_TRIP -> finish()
                        else -> loadTripAt(indexChange)
                    }
                }
                .setNegativeButton(R.string.dialog_button_no) { _, _ ->
                    when (indexChange) {
                        // Nothing is written, and the edits stay pending on this screen.
                        GO_TO_RECEIPT -> openReceipt()
                        DISMISS_TRIP -> finish()
                        else -> loadTripAt(indexChange)
                    }
                }
                .setNeutralButton(R.string.dialog_button_cancel, null)
                .create()
        dialog.show()
    }

    /**
     * Puts the address text on the clipboard as plain text and confirms with a toast.
     */
    private fun copyAddresses(text: String, dialog: DialogInterface, which: Int) {
        (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(null, text))
        Toast.makeText(this, getString(R.string.trip_toast_text_copied), Toast.LENGTH_SHORT).show()
    }

    // MARK: Map and path

    private fun loadMap() {
        // Builds a static map image URL for the trip's paths and starts the address lookups.
        // Without an on-trip path the map box is hidden, and without either path the whole section
        // is hidden and nothing is requested.
        if (onTripPath.isEmpty()) {
            findViewById<ConstraintLayout>(R.id.trip_path_map_layout).visibility = View.GONE
            if (onHoldPath.isEmpty()) {
                findViewById<FrameLayout>(R.id.trip_activity_framelayout2).visibility = View.GONE
                return
            }
        }
        val urlBuilder = Uri.parse("https://maps.googleapis.com/maps/api/staticmap").buildUpon()
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Displays wider than 640 px request half their width, capped at 640, at scale 2; the
        // height is five ninths of the width. Example: 1080 px gives 540 × 300 at scale 2, while
        // 480 px gives 480 × 266 with no scale.
        var displayWidth = displayMetrics.widthPixels
        val scaleParameter: String?
        if (displayWidth > 640) {
            displayWidth = min(640, displayWidth / 2)
            scaleParameter = "2"
        } else {
            scaleParameter = null
        }
        urlBuilder.appendQueryParameter("size", displayWidth.toString() + "x" + (displayWidth * 5 / 9.0f).toInt())
        // The styles hide administrative, point-of-interest and transit features and set a
        // landscape colour.
        urlBuilder.appendQueryParameter("style", "feature:administrative|visibility:off")
        urlBuilder.appendQueryParameter("style", "feature:poi|visibility:off")
        urlBuilder.appendQueryParameter("style", "feature:transit|visibility:off")
        urlBuilder.appendQueryParameter("style", "feature:landscape|element:geometry|color:0xebe8de")
        if (scaleParameter != null) urlBuilder.appendQueryParameter("scale", scaleParameter)
        // Paths are decoded only to find their end points; the encoded strings go into the URL
        // unchanged.
        val latLngsOnHold = PolyUtil.decode(onHoldPath)
        val latLngsOnTrip = PolyUtil.decode(onTripPath)
        val positionsOnHold = latLngsOnHold.size
        val positionsOnTrip = latLngsOnTrip.size
        if (positionsOnHold > 0) {
            // An on-hold path is drawn only with at least two points, with a marker at its first
            // point.
            if (positionsOnHold > 1) {
                val onHoldPathParameter = String.format(Locale.ENGLISH, "weight:%d|color:0x9e9e9ee5|enc:%s", if (scaleParameter != null) 3 else 4, onHoldPath)
                urlBuilder.appendQueryParameter("path", onHoldPathParameter)
                val markerPosition = latLngsOnHold[0]
                val pickupMarkerParameter = String.format(Locale.ENGLISH, "anchor:center%s|icon:https://goo.gl/2dbcH7|%.6f,%.6f", if (scaleParameter != null) "|scale:2" else "", markerPosition.latitude, markerPosition.longitude)
                urlBuilder.appendQueryParameter("markers", pickupMarkerParameter)
            }
            // Without an on-trip path, the last on-hold point gets its own marker.
            if (positionsOnTrip == 0) {
                val markerPosition = latLngsOnHold[positionsOnHold - 1]
                val homeMarkerParameter = String.format(Locale.ENGLISH, "anchor:center%s|icon:https://goo.gl/t4AW3h|%.6f,%.6f", if (scaleParameter != null) "|scale:2" else "", markerPosition.latitude, markerPosition.longitude)
                urlBuilder.appendQueryParameter("markers", homeMarkerParameter)
            }
        }
        // The first on-trip point is the pickup. The last point, when there are at least two, is
        // the destination. Both are passed to AddressLookup, whose callbacks below fill in the
        // address text; without a destination point none is shown.
        DestinationAddressCallback().setDestinationText("")
        if (positionsOnTrip > 0) {
            var markerPosition = latLngsOnTrip[0]
            AddressLookup.fetchAddress(this, markerPosition, PickupAddressCallback())
            val pickupMarkerParameter = String.format(Locale.ENGLISH, "anchor:center%s|icon:https://goo.gl/M6i5XM|%.6f,%.6f", if (scaleParameter != null) "|scale:2" else "", markerPosition.latitude, markerPosition.longitude)
            urlBuilder.appendQueryParameter("markers", pickupMarkerParameter)
            if (positionsOnTrip > 1) {
                markerPosition = latLngsOnTrip[positionsOnTrip - 1]
                AddressLookup.fetchAddress(this, markerPosition, DestinationAddressCallback())
                // The on-trip line is drawn only when it has a destination point; line weight is 3
                // at scale 2 and 4 otherwise.
                val onTripPathParameter = String.format(Locale.ENGLISH, "weight:%d|color:0xfb8c00b2|enc:%s", if (scaleParameter != null) 3 else 4, onTripPath)
                urlBuilder.appendQueryParameter("path", onTripPathParameter)
                val destinationMarkerParameter = String.format(Locale.ENGLISH, "anchor:center%s|icon:https://goo.gl/qHMP5n|%.6f,%.6f", if (scaleParameter != null) "|scale:2" else "", markerPosition.latitude, markerPosition.longitude)
                urlBuilder.appendQueryParameter("markers", destinationMarkerParameter)
            }
        }
        // The key comes from a string resource; Glide fetches the finished URL and puts the image
        // into the map view.
        urlBuilder.appendQueryParameter("key", getString(R.string.google_maps_api_key))
        Glide.with(this).load(urlBuilder.build()).into(findViewById<ImageView>(R.id.trip_path_map))
    }

    /**
     * Function-typed callback for the pickup lookup: writes the address into its label and keeps
     * it for the addresses dialog.
     */
    private inner class PickupAddressCallback : (String) -> Unit {
        override fun invoke(address: String) {
            setAddressText(address)
        }

        fun setAddressText(address: String) {
            findViewById<TextView>(R.id.trip_pickup_location)!!.text = address
            pickupAddress = address
        }
    }

    /**
     * Same for the destination; loadMap also calls setDestinationText directly to blank the
     * previous trip's value.
     */
    private inner class DestinationAddressCallback : (String) -> Unit {
        override fun invoke(address: String) {
            setDestinationText(address)
        }

        fun setDestinationText(address: String) {
            findViewById<TextView>(R.id.trip_destination)!!.text = address
            destinationAddress = address
        }
    }

    /**
     * Hands both encoded paths to PathActivity unchanged.
     */
    private fun openPathMap() {
        val intent = Intent(this, PathActivity::class.java)
        intent.putExtra("on_hold_path", onHoldPath)
        intent.putExtra("on_trip_path", onTripPath)
        startActivity(intent)
    }

    // MARK: Other actions

    private fun openReceipt() {
        // The receipt screen receives the current trip's URI.
        val intent = Intent(this, ReceiptActivity::class.java)
        intent.data = currentTripUri
        startActivity(intent)
    }

    // MARK: Helpers

    private fun showKeyboard(view: View) {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun hideKeyboard(view: View) {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * The main container takes focus after edits; hiding the keyboard at that moment closes it for
     * whichever field lost focus.
     */
    private fun onContainerFocusChanged(view: View, hasFocus: Boolean) {
        if (hasFocus) hideKeyboard(view)
    }

    /**
     * On each finger lift in the scroll view the four fields are recoloured from their pending
     * adjustments and the totals are recomputed; returning false keeps scrolling working. In
     * canceled mode an on-trip change is shown on the on-hold field, and the on-trip field keeps
     * its colour.
     */
    private fun setupScrollTouch() {
        findViewById<ScrollView>(R.id.trip_main_scrollview).setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val quickBackgroundValue = ContextCompat.getColor(this, R.color.quickBackgroundValue)
                val quickBackgroundValueChanged = ContextCompat.getColor(this, R.color.quickBackgroundValueChanged)
                findViewById<EditText>(R.id.trip_on_hold_time_edittext).setBackgroundColor(
                        if (onHoldTimeAdjust == 0 && !(mode == MODE_TRIP_CANCELED && onTripTimeAdjust != 0))
                            quickBackgroundValue
                        else
                            quickBackgroundValueChanged)
                if (onTripTimeAdjust == 0)
                    findViewById<EditText>(R.id.trip_on_trip_time_edittext).setBackgroundColor(quickBackgroundValue)
                else if (mode != MODE_TRIP_CANCELED)
                    findViewById<EditText>(R.id.trip_on_trip_time_edittext).setBackgroundColor(quickBackgroundValueChanged)
                findViewById<EditText>(R.id.trip_on_hold_dist_edittext).setBackgroundColor(
                        if (onHoldDistAdjust == 0 && !(mode == MODE_TRIP_CANCELED && onTripDistAdjust != 0))
                            quickBackgroundValue
                        else
                            quickBackgroundValueChanged)
                if (onTripDistAdjust == 0)
                    findViewById<EditText>(R.id.trip_on_trip_dist_edittext).setBackgroundColor(quickBackgroundValue)
                else if (mode != MODE_TRIP_CANCELED)
                    findViewById<EditText>(R.id.trip_on_trip_dist_edittext).setBackgroundColor(quickBackgroundValueChanged)
                recalculateAndRender(false)
            }
            false
        }
    }

    private fun setupStatusSpinner() {
        // Loads the two status entries, where setupModeSpinner reads position 0 as completed and
        // any other as canceled.
        val adapter = ArrayAdapter.createFromResource(
                this, R.array.trip_completed_cancelled, android.R.layout.simple_spinner_item)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.trip_status_spinner).adapter = adapter
    }

    private fun setupModeSpinner() {
        // Position 0 makes the trip completed. Any other makes it canceled, shows the flat-fare
        // switch with the current flag and locks the on-trip fields; pending on-trip changes are
        // then shown on the on-hold fields, which carry the totals in canceled mode.
        findViewById<Spinner>(R.id.trip_status_spinner)
                .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                if (position == 0) {
                    mode = MODE_TRIP_COMPLETED
                    findViewById<Switch>(R.id.trip_flat_fare_switch).visibility = View.GONE
                    findViewById<EditText>(R.id.trip_on_trip_time_edittext).isEnabled = true
                    findViewById<EditText>(R.id.trip_on_trip_dist_edittext).isEnabled = true
                } else {
                    mode = MODE_TRIP_CANCELED
                    findViewById<Switch>(R.id.trip_flat_fare_switch).isChecked = flatFare
                    findViewById<Switch>(R.id.trip_flat_fare_switch).visibility = View.VISIBLE
                    findViewById<EditText>(R.id.trip_on_trip_time_edittext).isEnabled = false
                    findViewById<EditText>(R.id.trip_on_trip_dist_edittext).isEnabled = false
                    if (onTripTimeAdjust != 0) {
                        findViewById<EditText>(R.id.trip_on_trip_time_edittext).setBackgroundColor(ContextCompat.getColor(this@TripActivity, R.color.quickBackgroundValue))
                        findViewById<EditText>(R.id.trip_on_hold_time_edittext).setBackgroundColor(ContextCompat.getColor(this@TripActivity, R.color.quickBackgroundValueChanged))
                    }
                    if (onTripDistAdjust != 0) {
                        findViewById<EditText>(R.id.trip_on_trip_dist_edittext).setBackgroundColor(ContextCompat.getColor(this@TripActivity, R.color.quickBackgroundValue))
                        findViewById<EditText>(R.id.trip_on_hold_dist_edittext).setBackgroundColor(ContextCompat.getColor(this@TripActivity, R.color.quickBackgroundValueChanged))
                    }
                }
                recalculateAndRender(false)
            }
            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        findViewById<Switch>(R.id.trip_flat_fare_switch).setOnCheckedChangeListener { button, checked -> onFlatFareChanged(button, checked) }
    }

    /**
     * Toggling flat fare switches a canceled trip's rate card between the cancel fee and 0.
     */
    private fun onFlatFareChanged(switch: CompoundButton, checked: Boolean) {
        flatFare = checked
        recalculateAndRender(false)
    }

    /**
     * Reads the distance unit and currency from the default preferences. A currency value other
     * than the auto value is split into a language from its first two characters and a country
     * from the fourth on, so "de_DE" gives Locale("de", "DE").
     */
    private fun loadPreferences() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)

        distanceUnit = sharedPref.getString(
                getString(R.string.settings_distance_unit_key),
                getString(R.string.settings_distance_unit_default)) ?: getString(R.string.settings_distance_unit_default)

        val currencyCode = sharedPref.getString(
                getString(R.string.settings_currency_key),
                getString(R.string.settings_currency_default)) ?: getString(R.string.settings_currency_default)
        val locale = if (currencyCode == getString(R.string.settings_currency_auto_value))
            Locale.getDefault()
        else
            Locale(
                    currencyCode.substring(0, 2),
                    currencyCode.substring(3))
        currencyFormat = NumberFormat.getCurrencyInstance(locale)
        // currencyDigits follows the chosen currency, for example 0 for a currency without minor
        // units.
        currencyDigits = currencyFormat.maximumFractionDigits
    }

    /**
     * Always prints an explicit sign and a space before the absolute amount: −6.94 becomes "- "
     * followed by 6.94 in the currency format.
     */
    private fun formatSignedMoney(amount: Float): String {
        return if (amount >= 0) "+ " + currencyFormat.format(amount) else "- " + currencyFormat.format(-amount)
    }

    /**
     * Copy puts exactly the shown message on the clipboard.
     */
    private fun showAddressesDialog(message: String) {
        @SuppressLint("InflateParams") val dialogTitleView = layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        dialogTitleView.setText(R.string.receipt_dialog_address_title)
        val dialog = AlertDialog.Builder(this)
                .setCustomTitle(dialogTitleView)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_button_copy) { dialogInterface, which -> copyAddresses(message, dialogInterface, which) }
                .setNegativeButton(R.string.dialog_button_close, null)
                .create()
        dialog.show()
    }

    private fun onAddressesClick(view: View) {
        // Nothing happens until at least one address lookup has returned text.
        if (pickupAddress.isEmpty() && destinationAddress.isEmpty()) return
        val message = String.format(Locale.getDefault(), "%s%s\n%s%s",
                getString(R.string.receipt_from), pickupAddress, getString(R.string.receipt_to), destinationAddress)
        showAddressesDialog(message)
    }
}
