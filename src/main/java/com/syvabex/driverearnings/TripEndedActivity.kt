/*
 * Shows the summary of the trip that just ended and lets the driver add cash, a rider name and a
 * note to it. onCreate reads the locale settings first, then the "last_values" preferences, which
 * hold the fare, surge, distance, duration, encoded route and trip id, and builds the trip's
 * content URI from that id. The stored row fills the editable fields, and saveTripValues writes
 * them back on pause or when a progress broadcast arrives. Once the map view has a width, the
 * encoded route becomes a static map request and its endpoints become addresses. While started,
 * the activity stays bound to LocationServiceGoogle and changes its overlay, then restores it on
 * stop.
 */
package com.syvabex.driverearnings

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.google.maps.android.PolyUtil
import com.syvabex.driverearnings.data.Contract
import com.syvabex.driverearnings.utils.AddressLookup
import com.syvabex.driverearnings.utils.LocationServiceGoogle
import com.syvabex.driverearnings.utils.NumberUtils

import java.text.NumberFormat
import java.util.Locale

class TripEndedActivity : AppCompatActivity() {

    /**
     * Currency formatter built in loadLocaleSettings, which must run before setupCurrencyInput and
     * populateTripDetails because both format with it.
     */
    private lateinit var mCurrencyFormat: NumberFormat
    /**
     * Maximum fraction digits of the chosen currency, used to round cash on save; for a currency
     * such as the Japanese yen it is 0, so cash is rounded to whole units.
     */
    private var currencyFractionDigits: Int = 0
    /**
     * The "last_values" preferences file; keys beginning with location_service_ describe the most
     * recent trip, and trip_ended_auto_open holds the menu toggle.
     */
    private lateinit var mPrefs: SharedPreferences
    /**
     * Created on the first onResume and reused afterwards, so each resume registers the same
     * instance that onPause unregisters.
     */
    private var receiver: BroadcastReceiver? = null
    private var locationService: LocationServiceGoogle? = null
    /**
     * Guards unbindService so that each successful bind is released only once.
     */
    private var isBound: Boolean = false
    private var pendingTask: Runnable? = null
    /**
     * Row of the last trip, built in onCreate from the stored trip id; the query, the update and
     * the receipt screen all use it.
     */
    private lateinit var currentTripUri: Uri
    /**
     * Unit label appended after the distance number in populateTripDetails.
     */
    private var distanceUnit: String = ""


    /**
     * onServiceConnected keeps the service, lowers its overlay and hides its floating icon while
     * this screen is up; unbindService reverses both.
     */
    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            try {
                // If the binder is not the service's LocalBinder, the cast fails, the error is
                // printed and locationService stays null, so every later locationService call is
                // skipped.
                locationService = (service as LocationServiceGoogle.LocalBinder).service
                locationService?.adjustOverlayDepth(true)
                locationService?.setFloatingIconVisible(false)
            } catch (e: ClassCastException) {
                e.printStackTrace()
            }
        }

        // Clearing the field turns later safe-call uses of the service into no-ops.
        override fun onServiceDisconnected(name: ComponentName) {
            locationService = null
        }
    }

    /**
     * Runs once from the pre-draw listener because the request size depends on the laid-out view
     * width in pixels. With no stored route, both address labels are hidden and no map is
     * requested.
     */
    private fun loadRouteMap(mapWidth: Int) {
        val encodedRoute =
            mPrefs.getString("location_service_last_path", "") ?: ""
        if (encodedRoute.isNotEmpty()) {
            // Index 0 is the start of the trip and the last index is its end; with one point both
            // are the same coordinate, so only the origin address and marker are used.
            val routeCoords = PolyUtil.decode(encodedRoute)
            val routeSize = routeCoords.size
            val originCoords = routeCoords[0]
            val destinationCoords = routeCoords[routeSize - 1]

            // The lookup delivers the address through a callback; the label then becomes tappable
            // and opens the copy dialog with its current text.
            AddressLookup.fetchAddress(this, originCoords) { address ->
                findViewById<TextView>(R.id.text_origin).text = address
                findViewById<TextView>(R.id.text_origin).setOnClickListener {
                    showAddressDialog((it as TextView).text.toString())
                }
            }

            if (routeSize > 1) {
                AddressLookup.fetchAddress(this, destinationCoords) { address ->
                    findViewById<TextView>(R.id.text_destination).text = address
                    findViewById<TextView>(R.id.text_destination).setOnClickListener {
                        showAddressDialog((it as TextView).text.toString())
                    }
                }
            }

            val builder = Uri.parse(TRIP_MAP_URL).buildUpon()

            // Worked numbers: a 1080 px view gives 540x300 at scale 2, a 2000 px view gives
            // 640x355 at scale 2, and a 600 px view gives 600x333 at scale 1.
            var finalMapWidth = mapWidth
            var finalMapHeight: Int
            val useHighResImage: Boolean

            // The static map allows at most 640 pixels per side, so wide maps are requested
            // at half the width (capped at 640) with scale 2; the height is 5/9 of the width
            if (finalMapWidth > 640) {
                useHighResImage = true
                finalMapWidth = (finalMapWidth / 2).coerceAtMost(640)
                finalMapHeight = (finalMapWidth * 5 / 9f).toInt()
            } else {
                useHighResImage = false
                finalMapHeight = (finalMapWidth * 5 / 9f).toInt()
            }

            builder.appendQueryParameter("size", "${finalMapWidth}x$finalMapHeight")

            // Hide administrative areas, POIs and transit, and tint the landscape
            builder.appendQueryParameter("style", "feature:administrative|visibility:off")
            builder.appendQueryParameter("style", "feature:poi|visibility:off")
            builder.appendQueryParameter("style", "feature:transit|visibility:off")
            builder.appendQueryParameter("style", "feature:landscape|element:geometry|color:0xebe8de")

            if (useHighResImage)
                builder.appendQueryParameter("scale", "2")

            // Add a polyline (path) for showing the route and markers for origin & destination
            if (routeSize > 1) {
                // The path is 3 wide at scale 2 and 4 otherwise; the route is passed in its
                // encoded form, unchanged, after the enc: prefix.
                val polyline = String.format(Locale.ENGLISH, MAP_PATH_FORMAT,
                    if (useHighResImage) 3 else 4, encodedRoute)
                builder.appendQueryParameter("path", polyline)

                // Locale.ENGLISH keeps a dot as the decimal separator in the coordinates whatever
                // the device locale is; the scale suffix is added only for the high-resolution
                // request.
                val destMarker = String.format(Locale.ENGLISH, MAP_DESTINATION_MARKER_FORMAT,
                    if (useHighResImage) "|scale:2" else "",
                    destinationCoords.latitude, destinationCoords.longitude)
                builder.appendQueryParameter("markers", destMarker)
            }

            val originMarker = String.format(Locale.ENGLISH, MAP_ORIGIN_MARKER_FORMAT,
                if (useHighResImage) "|scale:2" else "",
                originCoords.latitude, originCoords.longitude)
            // The origin marker is added even for a single-point route and is appended after the
            // destination marker, so it comes last among the markers parameters.
            builder.appendQueryParameter("markers", originMarker)

            builder.appendQueryParameter("key", getString(R.string.google_maps_api_key))
            // Glide loads the built URL asynchronously into the map view.
            Glide.with(this).load(builder.build()).into(findViewById<ImageView>(R.id.image_map))
        } else {
            findViewById<TextView>(R.id.text_origin).visibility = View.GONE
            findViewById<TextView>(R.id.text_destination).visibility = View.GONE
        }
    }

    /**
     * Uses the given view's window token, so any view attached to this window works.
     */
    private fun hideKeyboard(view: View) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Called from onPause and from the progress broadcast. It resets the service's receipt-shown
     * flag first, then updates the trip row only with fields that hold something; an empty rider
     * name or note is left out, which leaves the stored column unchanged.
     */
    private fun saveTripValues() {
        locationService?.setReceiptShown(false)
        val values = ContentValues()

        // The tag holds the number rather than the text, since the text may be currency-formatted;
        // a field that was never edited or loaded has no Float tag, so no cash is written.
        val cashValue: Float? = findViewById<EditText>(R.id.edit_cash).getTag() as? Float
        val riderName = findViewById<EditText>(R.id.edit_rider).text.toString()
        val tripNote = findViewById<EditText>(R.id.edit_note).text.toString()

        cashValue?.let {
            // Rounding uses the currency's fraction digits from loadLocaleSettings. An emptied
            // field, tagged -1, saves a cash of 0.
            val rounded = NumberUtils.roundToDecimals(it.coerceAtLeast(0f), currencyFractionDigits)
            values.put("trip_cash", rounded)
        }
        if (riderName.isNotEmpty()) values.put("trip_rider_name", riderName)
        if (tripNote.isNotEmpty()) values.put("trip_note", tripNote)

        // With nothing to write, no update call reaches the content provider.
        if (values.size() > 0) {
            contentResolver.update(currentTripUri, values, null, null)
        }
    }

    /**
     * Shows the full address in a dialog; Copy puts it on the clipboard as plain text with no
     * label and confirms with a toast.
     */
    private fun showAddressDialog(address: String) {
        val dialogTitle = layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        dialogTitle.setText(R.string.trip_ended_address)

        AlertDialog.Builder(this)
            .setCustomTitle(dialogTitle)
            .setMessage(address)
            .setPositiveButton(R.string.dialog_button_copy) { _, _ ->
                val systemService = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                systemService?.setPrimaryClip(ClipData.newPlainText(null, address))
                Toast.makeText(this, getString(R.string.trip_toast_text_copied),
                    Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.dialog_button_close, null)
            .show()
    }

    /** Sets up the currency input layout and functionality */
    private fun setupCurrencyInput() {
        /* Set the hint (empty) value as currency format */
        findViewById<EditText>(R.id.edit_cash).hint = mCurrencyFormat.format(0L)

        /** When focused, show the plain number; when not focused, show it as currency */
        findViewById<EditText>(R.id.edit_cash).onFocusChangeListener =
            View.OnFocusChangeListener { view: View, isFocused: Boolean ->
                val cashView = view as EditText
                // A tag of -1 marks an emptied field, so the text is not replaced in that case.
                if (isFocused) {
                    // Show only the numeric value, e.g. "$1.24" -> "1.24"
                    val cashValueTag = cashView.getTag()
                    if (cashValueTag is Float) {
                        if (cashValueTag >= 0) {
                            // For example, a tag of 12.5 gives the text "12.5", which is selected
                            // so that typing replaces it.
                            cashView.setText("" + cashValueTag)
                            cashView.selectAll()
                        }
                    }
                } else {
                    // Show user-friendly currency text, e.g. ".24" -> "$0.24"
                    val stringValue = cashView.text.toString()
                    if (stringValue.isNotEmpty()) {
                        val numeric = NumberUtils.parseFloatOrZero(stringValue)
                        val formatted = mCurrencyFormat.format(numeric)
                        // Setting the formatted text fires afterTextChanged, which cannot parse a
                        // currency string such as "$12.50", so the tag keeps the plain number.
                        cashView.setText(formatted)
                    }
                }
            }

        /**
         * Listen: when the cash edit text value is changed, save the value as tag
         */
        findViewById<EditText>(R.id.edit_cash).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Order matters: an empty string first sets the tag to -1, then toFloat on it throws
            // and the catch leaves -1 in place. A parsable string replaces the tag, while
            // unparsable text such as formatted currency leaves the previous tag.
            override fun afterTextChanged(editable: Editable?) {
                try {
                    val cashString: String = findViewById<EditText>(R.id.edit_cash).text.toString()
                    if (cashString.isEmpty())
                        findViewById<EditText>(R.id.edit_cash).setTag(-1F)
                    findViewById<EditText>(R.id.edit_cash).setTag(cashString.toFloat())
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Reads the distance unit and currency settings. The auto value uses the device default
     * locale, and any other value is split into language and country, so a value like en_US gives
     * Locale("en", "US"). The formatter's fraction digits then set the cash rounding.
     */
    private fun loadLocaleSettings() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        distanceUnit = prefs.getString(getString(R.string.settings_distance_unit_key),
            getString(R.string.settings_distance_unit_default))
            ?: getString(R.string.settings_distance_unit_default)
        val currencyValue: String = prefs.getString(getString(R.string.settings_currency_key),
            getString(R.string.settings_currency_default))
            ?: getString(R.string.settings_currency_default)
        val currency: Locale

        if (currencyValue == getString(R.string.settings_currency_auto_value))
            currency = Locale.getDefault()
        else {
            // The first two characters are the language, the part after the separator the country
            val language = currencyValue.substring(0, 2)
            val country = currencyValue.substring(3)
            currency = Locale(language, country)
        }

        mCurrencyFormat = NumberFormat.getCurrencyInstance(currency)
        currencyFractionDigits = mCurrencyFormat.maximumFractionDigits
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_ended)

        // Must come before setupCurrencyInput and populateTripDetails, which use the formatter and
        // the distance unit.
        loadLocaleSettings()
        mPrefs = getSharedPreferences("last_values",
            Context.MODE_PRIVATE)
        // Without a stored id, the URI ends in -1.
        val lastTripId =
            mPrefs.getLong("location_service_last_trip_id", -1)
        currentTripUri =
            ContentUris.withAppendedId(Contract.TripEntry.tripUri, lastTripId)

        findViewById<ConstraintLayout>(R.id.constraint_layout).setOnFocusChangeListener { view: View, hasFocus: Boolean ->
            if (hasFocus) hideKeyboard(view)
        }
        // Lifting a finger on the scroll view moves focus to the layout, whose focus listener
        // hides the keyboard; the cash field loses focus and is shown as currency. Returning false
        // leaves the scroll handling unchanged.
        findViewById<ScrollView>(R.id.scroll_view).setOnTouchListener { _, motionEvent: MotionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                findViewById<ConstraintLayout>(R.id.constraint_layout).requestFocus()
            }
            false
        }

        setupCurrencyInput()
        populateTripDetails()

        // Waits for the first draw pass so the map view has its measured width; removing the
        // listener first stops the map request from repeating on later draws.
        findViewById<ImageView>(R.id.image_map).viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    findViewById<ImageView>(R.id.image_map).viewTreeObserver.removeOnPreDrawListener(this)
                    loadRouteMap(findViewById<ImageView>(R.id.image_map).width)
                    return true
                }
            })

        // Done on the note keyboard clears focus, closes the keyboard and consumes the action;
        // other actions fall through.
        findViewById<EditText>(R.id.edit_note).setOnEditorActionListener { v: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                v.clearFocus()
                hideKeyboard(v)
                return@setOnEditorActionListener true
            }
            false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_trip_ended, menu)
        return true
    }

    /**
     * The auto-open item flips its own check mark and saves it under trip_ended_auto_open; every
     * item is also passed to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.action_auto_open -> {
                val checked = !item.isChecked
                item.isChecked = checked
                mPrefs.edit().putBoolean("trip_ended_auto_open",
                    checked).apply()
            }
            R.id.action_receipt -> {
                // Open the receipt activity with details of the trip
                val intent = Intent(this, ReceiptActivity::class.java)
                intent.data = currentTripUri
                startActivity(intent)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Values are saved before the receiver is unregistered, so leaving the screen keeps the edits.
     */
    override fun onPause() {
        saveTripValues()
        unregisterReceiver(receiver)
        super.onPause()
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Defaults to checked when the preference has never been written.
        val autoOpenItem: MenuItem? = menu?.findItem(R.id.action_auto_open)
        autoOpenItem?.isChecked = mPrefs
            .getBoolean("trip_ended_auto_open", true)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // Either action ends the screen. Progress saves the fields first, while undo only resets
        // the receipt-shown flag; finish then leads to onPause, which saves again.
        receiver = receiver ?: object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    "intent_filter_progress" -> saveTripValues()
                    "intent_filter_undo" ->
                        locationService?.setReceiptShown(false)
                }
                finish()
            }
        }
        val intentFilter = IntentFilter().apply {
            addAction("intent_filter_progress")
            addAction("intent_filter_undo")
        }
        registerReceiver(receiver, intentFilter)
    }

    override fun onStart() {
        super.onStart()
        val intent = Intent(this, LocationServiceGoogle::class.java)
        // Bound from here on, so onStop unbinds even when the connection has not arrived yet.
        isBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        unbindService()
        super.onStop()
    }

    /**
     * Runs pendingTask if one is set, restores the overlay depth and the floating icon, then
     * releases the binding; clearing isBound first keeps a second call from unbinding again.
     */
    private fun unbindService() {
        if (isBound) {
            isBound = false
            pendingTask?.run()
            locationService?.adjustOverlayDepth(false)
            locationService?.setFloatingIconVisible(true)
            unbindService(serviceConnection)
        }
    }

    /**
     * Fills the screen from the last-trip preferences first, then from the trip row.
     */
    private fun populateTripDetails() {
        val lastPrice = mPrefs
            .getString("location_service_last_price", "-")
        val fareSurge = mPrefs
            .getInt("location_service_last_surge", 10)
        val distance = mPrefs
            .getFloat("location_service_last_distance",
                0f)
        val duration = mPrefs
            .getLong("location_service_last_duration", 0L)

        // Set the calculated fares from last instance in shared preferences
        findViewById<TextView>(R.id.text_fare).text = lastPrice

        if (fareSurge > 10) {
            findViewById<TextView>(R.id.text_surge).text = getString(
                R.string.trip_ended_fare_with_surge,
                String.format(Locale.getDefault(), "%.1f", fareSurge * 0.1f)
            )
        }

        // Distance shown as a number with two decimal places, such as 0.12 km
        findViewById<TextView>(R.id.text_distance).text = String.format(Locale.getDefault(), "%.2f %s", distance,
            distanceUnit)
        // formatElapsedTime reads the value as seconds, so 125 shows as 02:05.
        findViewById<TextView>(R.id.text_duration).text = DateUtils.formatElapsedTime(duration)

        // A duration of 0 also switches the action bar title to the cancel text further down.
        if (duration == 0L) {
            // A trip without duration is shown as canceled
            findViewById<TextView>(R.id.text_title).setText(R.string.trip_ended_title_canceled)
            findViewById<TextView>(R.id.text_title).setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_action_warning, 0)
        }

        // Load the cash, rider name, note and trip number of the current trip
        val projection = arrayOf(
            "trip_cash",
            "trip_rider_name",
            "trip_note",
            "trip_number")
        // Columns are read by index in projection order; a missing row leaves the fields and the
        // title as laid out.
        val cursor = contentResolver
            .query(currentTripUri, projection, null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                val cash: Float = it.getFloat(0)
                val riderName: String? = it.getString(1)
                val tripNote: String? = it.getString(2)
                val tripNumber = it.getInt(3)

                // Only positive cash is shown and tagged, so a value of 0 keeps the currency hint
                // visible.
                if (cash > 0) {
                    findViewById<EditText>(R.id.edit_cash).setText(mCurrencyFormat.format(cash))
                    findViewById<EditText>(R.id.edit_cash).tag = cash
                }
                findViewById<EditText>(R.id.edit_rider).setText(riderName)
                findViewById<EditText>(R.id.edit_note).setText(tripNote)

                if (duration == 0L) {
                    title = getString(R.string.trip_ended_cancel)
                } else {
                    title = getString(R.string.trip_ended_trip_number, tripNumber)
                }
            }
        }
    }

    /**
     * Path and marker templates are filled with String.format in loadRouteMap; the marker
     * templates take an optional scale suffix, then the latitude and longitude with six decimals.
     */
    companion object {
        private const val TRIP_MAP_URL = "https://maps.googleapis.com/maps/api/staticmap"
        private const val MAP_PATH_FORMAT = "weight:%d|color:0x2dbae4ff|enc:%s"
        private const val MAP_DESTINATION_MARKER_FORMAT =
            "anchor:center%s|icon:https://goo.gl/qHMP5n|%.6f,%.6f"
        private const val MAP_ORIGIN_MARKER_FORMAT =
            "anchor:center%s|icon:https://goo.gl/M6i5XM|%.6f,%.6f"
    }
}
