/*
 * Lists the periods from the content provider, newest first, and starts a recording, backs up the
 * database and restores it. A CursorLoader feeds onLoadFinished, which may wrap the cursor in the
 * saved filter. computeTotals then derives averages and extremes over that cursor before
 * PeriodCursorAdapter gets it, and the getters expose them. startRecording may go through the
 * category picker (request 255) or the location permission before record inserts a period and its
 * first trip. onActivityResult also handles the activity settings (254) and the sign-ins for
 * backup (252) and restore (253).
 */
package com.syvabex.driverearnings

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.firebase.ui.auth.IdpResponse
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import com.google.maps.android.PolyUtil
import com.syvabex.driverearnings.data.Contract
import com.syvabex.driverearnings.data.TripProvider
import java.io.File
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import com.syvabex.driverearnings.data.Contract.CategoryEntry
import com.syvabex.driverearnings.data.Contract.PeriodEntry
import com.syvabex.driverearnings.data.Contract.TripEntry
import com.syvabex.driverearnings.utils.LocationServiceGoogle
import com.syvabex.driverearnings.utils.PeriodFilteredCursor
import com.syvabex.driverearnings.utils.RateReminder
import java.text.NumberFormat
import java.util.Locale

/**
 * Lists the periods, filtered by FilterActivity's "filter_prefs", and starts a recording.
 */
class MainActivity : BaseActivity(), LoaderManager.LoaderCallbacks<Cursor> {
    private lateinit var periodAdapter: PeriodCursorAdapter
    /**
     * Index of the value each row shows, mirrored in the "last_values" key "value_to_view" and in
     * the spinner's position.
     */
    private var valueToView = 0
    /**
     * Replaced in onCreate by the format for the chosen currency setting; until then it uses the
     * default locale.
     */
    private var currencyFormat: NumberFormat = NumberFormat.getCurrencyInstance()
    private var distanceUnit = ""
    // Earnings per distance, per hour and per trip: the list's overall averages and the best and
    // worst period, which PeriodCursorAdapter colours each row against.
    private var totals = FloatArray(3)
    private var maxValues = FloatArray(3)
    private var minValues = FloatArray(3)
    /** The category a recording starts in once the location permission is answered. */
    private var pendingCategory: String? = null
    /**
     * The callback ignores whether the permission was granted: any answer records in the pending
     * category, and nothing happens while none is pending.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        pendingCategory?.let { record(it) }
    }

    fun getValueToView() = valueToView
    /**
     * Read from preferences on every call rather than cached, defaulting to true; computeTotals
     * calls it once per row.
     */
    fun isShowFuel() = getSharedPreferences("last_values", MODE_PRIVATE).getBoolean("show_fuel", true)
    fun getCurrencyFormat() = currencyFormat
    fun getDistanceUnit() = distanceUnit
    fun getTotals() = totals
    fun getMaxValues() = maxValues
    fun getMinValues() = minValues

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // A null from getString falls back to the default, so distanceUnit and currency are never
        // null.
        distanceUnit = prefs.getString(getString(R.string.settings_distance_unit_key),
            getString(R.string.settings_distance_unit_default)) ?: getString(R.string.settings_distance_unit_default)
        val currency = prefs.getString(getString(R.string.settings_currency_key),
            getString(R.string.settings_currency_default)) ?: getString(R.string.settings_currency_default)
        // A setting other than the auto value is split around its third character into a language
        // and a country: "en_US" gives Locale("en", "US").
        currencyFormat = NumberFormat.getCurrencyInstance(
            if (currency == getString(R.string.settings_currency_auto_value)) Locale.getDefault()
            else Locale(currency.substring(0, 2), currency.substring(3)))

        periodAdapter = PeriodCursorAdapter(this, null)
        val list = findViewById<ListView>(R.id.main_period_list)
        list.adapter = periodAdapter
        list.emptyView = findViewById(R.id.main_empty_view)
        // The row id is the period's _ID, which openPeriod appends to the period URI.
        list.setOnItemClickListener { _, _, _, id -> openPeriod(id) }
        valueToView = getSharedPreferences("last_values", MODE_PRIVATE).getInt("value_to_view", 0)
        findViewById<Spinner>(R.id.main_value_spinner).apply {
            // PeriodActivity also stores 7 (cash), which this spinner has no entry for.
            if (valueToView < count) setSelection(valueToView)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // A report for the position already shown changes nothing. If the spinner
                    // reports position 0 while valueToView holds a value it has no entry for, 0 is
                    // stored in its place.
                    if (position == valueToView) return
                    valueToView = position
                    getSharedPreferences("last_values", MODE_PRIVATE).edit().putInt("value_to_view", position).apply()
                    // Only the rows are redrawn: the totals do not depend on the chosen value, so
                    // no reload is needed.
                    periodAdapter.notifyDataSetChanged()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        findViewById<Button>(R.id.main_start_button).setOnClickListener { startRecording() }
        // Id 0 is the only loader here; onRestart and the restore reuse it to reload.
        LoaderManager.getInstance(this).initLoader(0, null, this)
        RateReminder.showRateReminderIfDue(this)
    }

    override fun onRestart() {
        super.onRestart()
        // The filter or the values shown may have changed on another screen.
        LoaderManager.getInstance(this).restartLoader(0, null, this)
    }

    private fun openPeriod(id: Long) {
        startActivity(Intent(this, PeriodActivity::class.java).setData(ContentUris.withAppendedId(PeriodEntry.periodUri, id)))
    }

    /**
     * All columns are loaded, newest period first; any filter is applied afterwards in
     * onLoadFinished, not in the query.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> =
        CursorLoader(this, PeriodEntry.periodUri, null, null, null, PeriodEntry.periodInitialTime + " DESC")

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        val filtering = PreferenceManager.getDefaultSharedPreferences(this).getString(
            getString(R.string.settings_filtering_option_key), getString(R.string.settings_filtering_option_default))
        // Any filtering option other than "show" wraps the cursor. A null cursor stays null and
        // empties the list.
        val cursor = data?.let { if (filtering == "show") it else filtered(it) }
        // Totals are computed over the same cursor the adapter gets, so the averages cover only
        // the periods listed. They are ready before swapCursor makes the adapter draw rows.
        computeTotals(cursor)
        periodAdapter.swapCursor(cursor)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        periodAdapter.swapCursor(null)
    }

    /**
     * Wraps the periods in the filter that FilterActivity saved; a bound it never set stays off.
     * Earnings are compared as the list shows them: with the fuel cost taken off while fuel is shown.
     */
    private fun filtered(cursor: Cursor): Cursor {
        val filterPrefs = getSharedPreferences("filter_prefs", MODE_PRIVATE)
        // A range is passed only when at least one of its two bounds was saved, and the missing
        // bound reads as NO_VALUE. A range with neither bound is null.
        fun longs(from: String, to: String) =
            if (filterPrefs.contains(from) || filterPrefs.contains(to)) Pair(filterPrefs.getLong(from, NO_VALUE), filterPrefs.getLong(to, NO_VALUE)) else null
        fun floats(from: String, to: String) =
            if (filterPrefs.contains(from) || filterPrefs.contains(to)) Pair(filterPrefs.getFloat(from, NO_VALUE.toFloat()), filterPrefs.getFloat(to, NO_VALUE.toFloat())) else null
        // Trip bounds are stored as floats and truncated to ints, so 3.9 becomes 3; an unset bound
        // keeps the NO_VALUE mark through the conversion.
        val trips = floats("filter_trips_from", "filter_trips_to")?.let { Pair(it.first.toInt(), it.second.toInt()) }
        // filter_recent is read as an int and falls back to the mark; filter_week stays null when
        // unset.
        return PeriodFilteredCursor(cursor, filterPrefs.getInt("filter_recent", NO_VALUE.toInt()),
            longs("filter_day_from", "filter_day_to"), filterPrefs.getString("filter_week", null),
            longs("filter_initial_time_from", "filter_initial_time_to"),
            longs("filter_final_time_from", "filter_final_time_to"),
            floats("filter_earnings_from", "filter_earnings_to"),
            floats("filter_distance_from", "filter_distance_to"),
            floats("filter_duration_from", "filter_duration_to"), trips,
            floats("filter_average_dist_from", "filter_average_dist_to"),
            floats("filter_average_hour_from", "filter_average_hour_to"),
            floats("filter_average_trip_from", "filter_average_trip_to"), isShowFuel())
    }

    /**
     * Sums the ended periods for the averages per distance, hour and trip, and keeps each one's
     * best and worst period. Periods without distance, time or trips have no such average.
     */
    private fun computeTotals(cursor: Cursor?) {
        // Slots 0 to 2 sum distance, hours and trips; slot 3 sums earnings.
        val sums = FloatArray(4)
        // Infinite seeds let the first period with a measure set both extremes; a seed that
        // survives the loop is reset to 0 below.
        maxValues = FloatArray(3) { Float.NEGATIVE_INFINITY }
        minValues = FloatArray(3) { Float.POSITIVE_INFINITY }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Periods still in progress are left out of every sum and extreme.
                if (cursor.getInt(cursor.getColumnIndexOrThrow(PeriodEntry.periodInProgress)) != 0) continue
                var earnings = cursor.getFloat(cursor.getColumnIndexOrThrow(PeriodEntry.periodEarnings))
                // While fuel is hidden, the row's fuel amount is added back onto its earnings
                // before any average.
                if (!isShowFuel()) earnings += cursor.getFloat(cursor.getColumnIndexOrThrow(PeriodEntry.periodToFuel))
                // Distance is stored as an int scaled by 100 and duration in seconds: 2550 and
                // 5400 become 25.5 and 1.5 hours.
                val measures = floatArrayOf(
                    cursor.getInt(cursor.getColumnIndexOrThrow(PeriodEntry.periodDistance)) * 0.01f,
                    cursor.getInt(cursor.getColumnIndexOrThrow(PeriodEntry.periodDuration)) / 3600f,
                    cursor.getInt(cursor.getColumnIndexOrThrow(PeriodEntry.periodNumberOfTrips)).toFloat())
                // Earnings are summed for every ended period, even one with no distance, time or
                // trips, so such a period still adds to the numerator of all three averages.
                sums[3] += earnings
                for (i in 0..2) {
                    sums[i] += measures[i]
                    // A zero measure would divide by zero, so such a period gets no extreme for
                    // that measure. For example, 30 earned over 1.5 hours gives 20 per hour.
                    if (measures[i] > 0f) {
                        maxValues[i] = maxOf(maxValues[i], earnings / measures[i])
                        minValues[i] = minOf(minValues[i], earnings / measures[i])
                    }
                }
            }
            // Rewinds the shared cursor so the adapter and pickupLocations start from the first
            // row.
            cursor.moveToPosition(-1)
        }
        // Each overall average is total earnings over total measure, not a mean of per-period
        // values: 30 over 1.5 hours and 10 over 0.5 hours give 40 / 2 = 20 per hour. A zero total
        // gives 0.
        totals = FloatArray(3) { if (sums[it] > 0f) sums[3] / sums[it] else 0f }
        // Extremes still inverted mean no period had that measure, and both become 0.
        for (i in 0..2) if (maxValues[i] < minValues[i]) { maxValues[i] = 0f; minValues[i] = 0f }
        // Written to "last_values" on every load, including an empty one, which stores zeros.
        getSharedPreferences("last_values", MODE_PRIVATE).edit().putFloat("earnings_per_dist", totals[0])
            .putFloat("earnings_per_hour", totals[1]).putFloat("earnings_per_trip", totals[2]).apply()
    }

    /**
     * Starts a period with its first trip in the default category, or asks for a category first;
     * back from that, the first category stored serves when none is the default. Without the
     * location permission it is asked for first, and the period starts once it is answered.
     */
    private fun startRecording(afterPicker: Boolean = false) {
        val prefs = getSharedPreferences("last_values", MODE_PRIVATE)
        // default_category_id falls back to 0 when it was never saved.
        val categoryUri = ContentUris.withAppendedId(CategoryEntry.categoryUri, prefs.getLong("default_category_id", 0L))
        // Returns the name in the first row by _ID, or null when the query gives no row or no
        // cursor.
        fun firstName(uri: Uri) = contentResolver.query(uri, arrayOf(CategoryEntry.categoryName), null, null, CategoryEntry._ID)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
        // The fallback to any category applies only after the picker returns; the first pass needs
        // the default category itself.
        val categoryName = firstName(categoryUri) ?: if (afterPicker) firstName(CategoryEntry.categoryUri) else null
        if (categoryName == null) {
            // Without a category, the first pass opens the picker (request 255). A second pass
            // that still finds none ends silently, so the picker never reopens in a loop.
            if (!afterPicker) startCategories()
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Kept for permissionLauncher, which records in this category once the request is
            // answered.
            pendingCategory = categoryName
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The request is launched from the dismiss listener, so it follows the explanation
                // however that is closed.
                AlertDialog.Builder(this).setTitle(R.string.dialog_permission_location)
                    .setMessage(R.string.dialog_recording_permission_message)
                    .setPositiveButton(R.string.dialog_button_close, null)
                    .setOnDismissListener { permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION) }.show()
            } else {
                permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }
            return
        }
        record(categoryName)
    }

    /**
     * Inserts an in-progress period with zero totals, with fuel and goal settings copied from the
     * last values. It then inserts its first trip, built by LocationServiceGoogle.newTrip. A
     * failed insert returns before the service starts.
     */
    private fun record(categoryName: String) {
        val prefs = getSharedPreferences("last_values", MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val period = ContentValues().apply {
            put(PeriodEntry.periodInProgress, 1)
            put(PeriodEntry.periodInitialTime, now)
            put(PeriodEntry.periodFinalTime, 0L)
            put(PeriodEntry.periodDuration, 0)
            put(PeriodEntry.periodDistance, 0)
            put(PeriodEntry.periodEarnings, 0f)
            put(PeriodEntry.periodToFuel, 0f)
            put(PeriodEntry.periodFuelConsumption, prefs.getFloat("last_fuel_consumption", 0f))
            put(PeriodEntry.periodFuelCost, prefs.getFloat("last_fuel_price", 0f))
            put(PeriodEntry.periodGoalEarnings, prefs.getFloat("last_goal_earnings", 0f))
            put(PeriodEntry.periodGoalDistance, prefs.getFloat("last_goal_distance", 0f))
            put(PeriodEntry.periodGoalDuration, prefs.getLong("last_goal_duration", 0L))
            put(PeriodEntry.periodGoalTrips, prefs.getInt("last_goal_trips", 0))
        }
        val periodUri = contentResolver.insert(PeriodEntry.periodUri, period) ?: return
        val trip = LocationServiceGoogle.newTrip(ContentUris.parseId(periodUri), 1, now, categoryName)
        val tripUri = contentResolver.insert(TripEntry.tripUri, trip) ?: return
        // recording_active holds the trip row id, and the service gets the trip URI as its data.
        prefs.edit().putLong("recording_active", ContentUris.parseId(tripUri)).apply()
        startService(Intent(this, LocationServiceGoogle::class.java).setData(tripUri))
        startActivity(Intent(this, QuickProgressActivity::class.java))
    }

    private fun startCategories() {
        // no_category_yet marks the picker as opened because no category exists yet; its result
        // returns with request code 255.
        startActivityForResult(Intent(this, CategoriesActivity::class.java).putExtra("no_category_yet", true), 255)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Requests 255 and 254 are answered before the sign-in checks below, which only the backup
        // (252) and restore (253) results go through.
        if (requestCode == 255) {
            // Any other result from the picker leaves the recording unstarted.
            if (resultCode == RESULT_OK) startRecording(true)
            return
        }
        if (requestCode == 254 && resultCode == RESULT_OK && data != null) {
            // Without a period the settings become the values the next period starts with.
            getSharedPreferences("last_values", MODE_PRIVATE).edit()
                .putFloat("last_fuel_consumption", data.getFloatExtra("last_fuel_consumption", 0f))
                .putFloat("last_fuel_price", data.getFloatExtra("last_fuel_price", 0f))
                .putInt("last_goal_selected", data.getIntExtra("last_goal_selected", -1))
                .putFloat("last_goal_earnings", data.getFloatExtra("last_goal_earnings", 0f))
                .putFloat("last_goal_distance", data.getFloatExtra("last_goal_distance", 0f))
                .putLong("last_goal_duration", data.getLongExtra("last_goal_duration", 0L))
                .putInt("last_goal_trips", data.getIntExtra("last_goal_trips", 0))
                .putBoolean("share_activity", data.getBooleanExtra("share_activity", false)).apply()
            return
        }
        val user = FirebaseAuth.getInstance().currentUser
        // A cancelled sign-in, a missing sign-in response or no signed-in user ends here with
        // nothing uploaded or downloaded.
        if (resultCode != RESULT_OK || IdpResponse.fromResultIntent(data) == null || user == null) return
        // Each user's copy lives at one fixed path, so a backup overwrites the previous one and a
        // restore reads the latest.
        val stored = FirebaseStorage.getInstance().reference.child("users/${user.uid}/trip.db")
        val database = getDatabasePath("trip.db")
        when (requestCode) {
            // The provider's connection is closed and opened again around the copy, so the file
            // holds every write and the provider then reads what was copied in.
            252 -> {
                tripProvider()?.reopenDatabase()
                stored.putFile(Uri.fromFile(database))
                    .addOnSuccessListener { toast(R.string.backup_done) }
                    .addOnFailureListener { toast(R.string.backup_failed) }
            }
            253 -> {
                // The download lands in the cache first, so a failed download leaves the live
                // database untouched.
                val download = File(cacheDir, "restore.db")
                stored.getFile(download).addOnSuccessListener {
                    val provider = tripProvider()
                    provider?.reopenDatabase()
                    download.copyTo(database, true)
                    download.delete()
                    // SQLite's -wal and -shm files belong to the replaced database; deleting them
                    // keeps their pages from being applied to the restored file.
                    File(database.path + "-wal").delete()
                    File(database.path + "-shm").delete()
                    provider?.reopenDatabase()
                    // Observers of the period URI and this screen's own loader both reload from
                    // the restored file.
                    contentResolver.notifyChange(PeriodEntry.periodUri, null)
                    LoaderManager.getInstance(this).restartLoader(0, null, this)
                    toast(R.string.restore_done)
                }.addOnFailureListener { toast(R.string.restore_failed) }
            }
        }
    }

    /** The pickup points of the periods listed, joined into one encoded path. */
    private fun pickupLocations(): String {
        val points = ArrayList<LatLng>()
        // The adapter's cursor holds exactly the periods listed, filtered or not. It is rewound
        // before and after the walk because the adapter shares it.
        periodAdapter.cursor?.let { cursor ->
            val column = cursor.getColumnIndexOrThrow(PeriodEntry.periodPickupLocations)
            cursor.moveToPosition(-1)
            // A null column decodes as an empty path and adds no points.
            while (cursor.moveToNext()) points.addAll(PolyUtil.decode(cursor.getString(column) ?: ""))
            cursor.moveToPosition(-1)
        }
        // Every point reaches MapsActivity as one string extra.
        return PolyUtil.encode(points)
    }

    /**
     * Asks for the account's e-mail, which the sign-in then starts with; signing in is possible
     * once one is typed.
     */
    private fun showAccountDialog(title: Int, message: Int, login: (DialogInterface) -> Unit, cancel: (DialogInterface) -> Unit) {
        // Prefilled with the signed-in account's e-mail when there is one.
        val email = EditText(this).apply {
            setHint(R.string.backup_email_hint)
            inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT
            setText(FirebaseAuth.getInstance().currentUser?.email)
        }
        val dialog = AlertDialog.Builder(this).setTitle(title).setMessage(message).setView(email)
            .setPositiveButton(R.string.backup_sign_in) { dialog, _ ->
                loginEmail = email.text.toString().trim()
                login(dialog)
            }
            .setNegativeButton(R.string.dialog_button_close) { dialog, _ -> cancel(dialog) }.show()
        // AlertDialog creates its buttons only in show(), so the button is fetched after it.
        val signIn = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // Starts disabled for a blank field; the watcher then follows each edit.
        signIn.isEnabled = email.text.isNotBlank()
        email.addTextChangedListener(EmailTextWatcher(signIn))
    }

    private fun toast(message: Int) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    /**
     * The provider object is reachable only when it runs in this process; otherwise
     * localContentProvider is null, and so is the result. The client is closed at once, and the
     * provider is used afterwards.
     */
    private fun tripProvider(): TripProvider? =
        contentResolver.acquireContentProviderClient(Contract.authority)?.let { client ->
            (client.localContentProvider as? TripProvider).also { client.close() }
        }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_filter -> startActivity(Intent(this, FilterActivity::class.java))
            R.id.action_pickups -> startActivity(Intent(this, MapsActivity::class.java)
                .putExtra("pickup_locations", pickupLocations()))
            // The activity settings screen returns its result as request 254.
            R.id.action_activity_settings -> startActivityForResult(Intent(this, ActivitySettingsDialog::class.java), 254)
            R.id.action_categories -> startActivity(Intent(this, CategoriesActivity::class.java))
            R.id.action_settings -> startActivity(Intent(this, MainSettingsActivity::class.java))
            R.id.action_premium -> startActivity(Intent(this, PremiumActivity::class.java))
            R.id.action_share_help -> startActivity(Intent(this, ShareHelpActivity::class.java))
            R.id.action_user -> startActivity(Intent(this, UserActivity::class.java))
            // The two account dialogs differ only in their texts and in the request code their
            // login action uses.
            R.id.action_backup -> showAccountDialog(R.string.backup_title, R.string.backup_message,
                BackupLoginAction(this), BackupCancelAction)
            R.id.action_restore -> showAccountDialog(R.string.restore_title, R.string.restore_message,
                RestoreLoginAction(this), RestoreCancelAction)
            else -> return super.onOptionsItemSelected(item)
        }
        // Every item handled above consumes the selection.
        return true
    }

    internal class EmailTextWatcher(private val mButton: Button) : TextWatcher {

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            // trim with it <= ' ' drops spaces and control characters, so whitespace alone keeps
            // the button off.
            mButton.isEnabled = charSequence.toString().trim { it <= ' ' }.length > 0
        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

        override fun afterTextChanged(editable: Editable) {}
    }

    /**
     * Starts the sign-in whose result onActivityResult treats as a backup (252).
     */
    internal class BackupLoginAction(private val activity: MainActivity) : (DialogInterface) -> Unit {
        override fun invoke(dialog: DialogInterface) {
            activity.launchLoginForResult(252)
        }
    }

    /**
     * Starts the sign-in whose result onActivityResult treats as a restore (253).
     */
    internal class RestoreLoginAction(private val activity: MainActivity) : (DialogInterface) -> Unit {
        override fun invoke(dialog: DialogInterface) {
            activity.launchLoginForResult(253)
        }
    }

    /**
     * The close button dismisses the dialog by itself, so cancelling needs no work.
     */
    internal object BackupCancelAction : (DialogInterface) -> Unit {
        override fun invoke(dialog: DialogInterface) {
            // Do nothing.
        }
    }

    internal object RestoreCancelAction : (DialogInterface) -> Unit {
        override fun invoke(dialog: DialogInterface) {
            // Do nothing.
        }
    }

    companion object {
        /** The filter's mark for a bound that is not set. */
        private const val NO_VALUE = -58347L
    }
}
