/*
 * Records a driving period in the background. The first start command that carries a trip URI
 * loads that trip and its pricing, puts the service in the foreground and asks for a location fix
 * every two seconds. Each fix adds distance and a path point to the on-hold or on-trip part of the
 * running trip and rewrites the trip row. Bound screens run the steps (pickup, pause, trip end,
 * undo, period end) directly through the local binder. They learn of changes from the
 * "intent_filter_progress" broadcast, and the notification shows the same changes. Ending a trip
 * writes its fare and earnings, inserts the next trip on hold and sums the period row again.
 */
package com.syvabex.driverearnings.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.location.Location
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.maps.android.PolyUtil
import com.syvabex.driverearnings.QuickProgressActivity
import com.syvabex.driverearnings.R
import com.syvabex.driverearnings.TripEndedActivity
import com.syvabex.driverearnings.data.Contract.CategoryEntry
import com.syvabex.driverearnings.data.Contract.PeriodEntry
import com.syvabex.driverearnings.data.Contract.TripEntry
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.max

/**
 * Records a period from location updates: the running trip's on-hold and on-trip time, distance
 * and path, its fare from its category, and the trip and period rows. Trip modes: 0 completed,
 * 1 to home, 2 canceled, 3 pause.
 */
class LocationServiceGoogle : Service() {

    /**
     * Handed to clients in the same process, which then call the service's methods directly.
     */
    inner class LocalBinder : Binder() {
        val service: LocationServiceGoogle
            get() = this@LocationServiceGoogle
    }

    /** What a trip's end replaced, so that undo can bring the trip back. */
    private class EndedTrip(val tripUri: Uri, val withRider: Boolean, val paused: Boolean, val phaseStart: Long,
                            val onHoldTime: Int, val onHoldDist: Int, val onTripDist: Int,
                            val onHoldPath: List<LatLng>, val onTripPath: List<LatLng>, val pickups: Int)

    private val binder = LocalBinder()
    private lateinit var prefs: SharedPreferences
    private lateinit var fusedClient: FusedLocationProviderClient
    /**
     * Only the newest fix of each batch is used. Earlier fixes in the same batch add no distance
     * and no path point.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            locationResult.lastLocation?.let { onLocation(it) }
        }
    }
    /**
     * Another screen deleting the period stops the recording. A changed goal only redraws the
     * notification text.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "intent_filter_delete_activity" -> deletePeriod()
                "intent_filter_update_goal_message" -> updateNotification()
            }
        }
    }
    /**
     * Set by the first start command that has a trip URI, so a redelivered or repeated start does
     * not load the trip or go foreground a second time.
     */
    private var started = false
    private var tripUri: Uri? = null
    var periodUri: Uri? = null
        private set
    private var lastLocation: Location? = null
    private var distanceUnit = "km"
    private lateinit var currencyFormat: NumberFormat
    /**
     * Only the latest trip end is kept, and undo clears it, so a second undo in a row does
     * nothing.
     */
    private var lastEnded: EndedTrip? = null
    private var floatingIcon: ImageView? = null
    /**
     * Chooses between the faded icon that lets touches through and the normal icon in
     * overlayParams.
     */
    private var overlayBehind = false
    private var receiptShown = false

    // The running trip
    var tripNumber = 1
        private set
    var withRider = false
        private set
    /** A pause closes the on-hold part as a pickup does; its length is stored as the on-trip time. */
    var paused = false
        private set
    /**
     * Wall-clock start of the trip in milliseconds, as stored in its row. loadTrip and
     * startNextTrip use it to place the phase clock.
     */
    private var tripStart = 0L
    /** When the current phase (on hold, or on trip or paused after it) began, in elapsed time. */
    private var phaseStart = 0L
    /**
     * Seconds on hold. The value is frozen at pickup or when a pause starts; while the on-hold
     * phase is still running, currentOnHoldTime counts it live instead.
     */
    var onHoldTime = 0
        private set
    /**
     * Distances are kept in hundredths of the distance unit.
     */
    var onHoldDist = 0
        private set
    var onTripDist = 0
        private set
    private var onHoldPath = ArrayList<LatLng>()
    private var onTripPath = ArrayList<LatLng>()
    /**
     * Pickup points for the whole period, saved on the period row when it ends. Undo trims the
     * points added after the undone end.
     */
    private val pickups = ArrayList<LatLng>()
    /**
     * Surge is kept in tenths: 10 means no surge, and 15 makes fare plus surge 1.5 times the fare.
     */
    var surgeRate = 10

    // The category and fuel the trip is priced with
    private var baseFare = 0f
    private var minFare = 0f
    private var perMinute = 0f
    private var perDistance = 0f
    private var uberFee = 0f
    private var cancelFee = 0f
    private var fuelPrice = 0f
    private var fuelConsumption = 0f

    override fun onBind(intent: Intent): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences("last_values", MODE_PRIVATE)
        fusedClient = LocationServices.getFusedLocationProviderClient(this)
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        // A null stored setting keeps "km".
        distanceUnit = settings.getString(getString(R.string.settings_distance_unit_key),
            getString(R.string.settings_distance_unit_default)) ?: distanceUnit
        val currency = settings.getString(getString(R.string.settings_currency_key),
            getString(R.string.settings_currency_default)) ?: getString(R.string.settings_currency_default)
        // A currency setting other than the auto value is read as language in its first two
        // characters and country from the fourth character on. For example, "en_US" gives language
        // en and country US.
        currencyFormat = NumberFormat.getCurrencyInstance(
            if (currency == getString(R.string.settings_currency_auto_value)) Locale.getDefault()
            else Locale(currency.substring(0, 2), currency.substring(3)))
        val filter = IntentFilter().apply {
            addAction("intent_filter_delete_activity")
            addAction("intent_filter_update_goal_message")
        }
        // From Android 13 a receiver registered at runtime must say whether other apps may reach
        // it. Not exported limits it to this app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(receiver, filter)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val uri = intent?.data
        // A start without a trip URI, or any start after the first, loads nothing and only keeps
        // the service running.
        if (!started && uri != null) {
            started = true
            // The trip is loaded first so that the notification and the icon have a trip and a
            // period to show. The icon also refuses to appear while tripUri is null.
            loadTrip(uri)
            setOnline(true)
            startForeground(NOTIFICATION_ID, buildNotification())
            requestUpdates()
            setFloatingIconVisible(true)
        }
        // If the process is killed, the system restarts the service with the same intent, so the
        // trip is loaded again from its stored row.
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        fusedClient.removeLocationUpdates(locationCallback)
        unregisterReceiver(receiver)
        setFloatingIconVisible(false)
        super.onDestroy()
    }

    private fun requestUpdates() {
        // Without fine location permission no updates are requested. The clock still runs, but no
        // distance or path is added.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return
        val request = LocationRequest.create()
        request.setInterval(2000)
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
    }

    /** Loads the trip being recorded, its category's rates and its period's fuel values. */
    private fun loadTrip(uri: Uri) {
        tripUri = uri
        var categoryName = ""
        contentResolver.query(uri, null, null, null, null)?.use {
            // A missing row returns from loadTrip itself, not just from this block, so the rates
            // and fuel values stay unset.
            if (!it.moveToFirst()) return
            fun int(column: String) = it.getInt(it.getColumnIndexOrThrow(column))
            periodUri = ContentUris.withAppendedId(PeriodEntry.periodUri, it.getLong(it.getColumnIndexOrThrow(TripEntry.periodId)))
            tripNumber = int(TripEntry.tripNumber)
            tripStart = it.getLong(it.getColumnIndexOrThrow(TripEntry.tripStartTime))
            withRider = int(TripEntry.tripWithRider) != 0
            paused = int(TripEntry.tripMode) == 3
            onHoldTime = int(TripEntry.tripOnHoldTime)
            onHoldDist = int(TripEntry.tripOnHoldDistance)
            onTripDist = int(TripEntry.tripOnTripDistance)
            surgeRate = int(TripEntry.tripSurgeRate)
            onHoldPath = ArrayList(PolyUtil.decode(it.getString(it.getColumnIndexOrThrow(TripEntry.tripOnHoldPath)) ?: ""))
            onTripPath = ArrayList(PolyUtil.decode(it.getString(it.getColumnIndexOrThrow(TripEntry.tripPath)) ?: ""))
            categoryName = it.getString(it.getColumnIndexOrThrow(TripEntry.tripCategoryName)) ?: ""
            // The phase clock runs on elapsed time; the stored start is wall-clock time.
            val wallPhaseStart = if (withRider || paused) tripStart + onHoldTime * 1000L else tripStart
            phaseStart = SystemClock.elapsedRealtime() - (System.currentTimeMillis() - wallPhaseStart)
        }
        contentResolver.query(CategoryEntry.categoryUri, null, CategoryEntry.categoryName + "=?", arrayOf(categoryName), null)?.use {
            if (it.moveToFirst()) {
                // Unset values (-1) count as 0, as on the trip and categories screens.
                fun float(column: String) = max(0f, it.getFloat(it.getColumnIndexOrThrow(column)))
                baseFare = float(CategoryEntry.categoryBaseFare)
                minFare = float(CategoryEntry.categoryMinFare)
                perMinute = float(CategoryEntry.categoryPerMinute)
                perDistance = float(CategoryEntry.categoryPerDistance)
                uberFee = float(CategoryEntry.categoryUberFee)
                cancelFee = float(CategoryEntry.categoryCancelFee)
            }
        }
        periodUri?.let { period ->
            contentResolver.query(period, arrayOf(PeriodEntry.periodFuelCost, PeriodEntry.periodFuelConsumption), null, null, null)?.use {
                if (it.moveToFirst()) {
                    // Fuel price and consumption are read by position in the projection. writeTrip
                    // uses the consumption as distance per unit of fuel.
                    fuelPrice = it.getFloat(0)
                    fuelConsumption = it.getFloat(1)
                }
            }
        }
    }

    /** Seconds of the current phase so far. */
    private fun phaseSeconds(now: Long = SystemClock.elapsedRealtime()) = ((now - phaseStart) / 1000L).toInt()

    /**
     * Seconds on trip or paused so far, or 0 while the trip is still on hold.
     */
    val onTripTime: Int
        get() = if (withRider || paused) phaseSeconds() else 0

    /**
     * While on hold, the running phase itself is the on-hold time. After pickup or the start of a
     * pause, it is the frozen value.
     */
    val currentOnHoldTime: Int
        get() = if (withRider || paused) onHoldTime else phaseSeconds()

    /** The fare from the category's rates for the on-trip time and distance, never below its minimum. */
    fun currentFare(): Float = if (!withRider) 0f else max(minFare,
        NumberUtils.roundToHundredths(baseFare + perMinute * onTripTime / 60f + perDistance * onTripDist * 0.01f))

    fun formatMoney(value: Float): String = currencyFormat.format(value)

    fun distanceUnitLabel() = distanceUnit

    /**
     * The first fix after a start, or after the service is recreated, has no previous point, so it
     * adds a path point but no distance.
     */
    fun onLocation(location: Location) {
        val point = LatLng(location.latitude, location.longitude)
        val previous = lastLocation
        lastLocation = location
        // Distances are kept in hundredths of the distance unit.
        val meters = previous?.distanceTo(location) ?: 0f
        // Converts meters to hundredths of the unit. A kilometre is 100 hundredths, so divide by
        // 10; a mile is 1609.344 m, so divide by 16.09344. A 250 m step adds 25 in km and 16 in
        // miles.
        val hundredths = Math.round(if (distanceUnit == "mi") meters / 16.09344f else meters / 10f)
        if (withRider) {
            onTripDist += hundredths
            onTripPath.add(point)
        } else {
            onHoldDist += hundredths
            onHoldPath.add(point)
        }
        // Each fix rewrites the trip row, so the stored trip is at most one fix behind.
        writeTrip(null)
    }

    /** Writes the running trip; with a mode the trip is ended in that mode. Returns its earnings. */
    private fun writeTrip(mode: Int?): Float {
        // Once the recording has finished there is no trip, and nothing is written.
        val uri = tripUri ?: return 0f
        // Read before the write, as the seconds of the phase that is still running.
        val onTrip = onTripTime
        val values = ContentValues()
        var fare = 0f
        var surge = 0f
        var toUber = 0f
        when (mode) {
            0 -> {
                fare = currentFare()
                // Example: at surge rate 15 on a fare of 10.00 the surge is 5.00. The fee percent
                // applies to fare plus surge and is rounded up, so 25 percent of 15.00 is 3.75.
                surge = NumberUtils.roundToHundredths((surgeRate * 0.1f - 1) * fare)
                toUber = NumberUtils.roundUpToHundredths((fare + surge) * uberFee * 0.01f)
            }
            2 -> {
                // A canceled trip earns only the category's cancel fee, less the same fee percent.
                fare = cancelFee
                toUber = NumberUtils.roundUpToHundredths(fare * uberFee * 0.01f)
            }
        }
        val dist = onHoldDist + onTripDist
        // Fuel is charged on the whole distance, on-hold distance included. For example, 10000
        // hundredths (100 km) at price 1.50 and consumption 12.5 costs 12.00. A consumption of 0
        // charges nothing instead of dividing by zero.
        val toFuel = if (fuelConsumption > 0f) NumberUtils.roundToHundredths(dist * 0.01f * fuelPrice / fuelConsumption) else 0f
        // For a trip ended as the way home or as a pause, the fare is 0, so its earnings are minus
        // its fuel cost.
        val earnings = NumberUtils.roundToHundredths(fare + surge - toUber - toFuel)
        if (mode == 2) {
            // A canceled trip keeps all its time and distance on hold.
            values.put(TripEntry.tripOnHoldTime, currentOnHoldTime + onTrip)
            values.put(TripEntry.tripOnTripTime, 0)
            values.put(TripEntry.tripOnHoldDistance, dist)
            values.put(TripEntry.tripOnTripDistance, 0)
        } else {
            values.put(TripEntry.tripOnHoldTime, currentOnHoldTime)
            values.put(TripEntry.tripOnTripTime, onTrip)
            values.put(TripEntry.tripOnHoldDistance, onHoldDist)
            values.put(TripEntry.tripOnTripDistance, onTripDist)
        }
        values.put(TripEntry.tripOnHoldPath, PolyUtil.encode(onHoldPath))
        values.put(TripEntry.tripPath, PolyUtil.encode(onTripPath))
        values.put(TripEntry.tripWithRider, if (withRider) 1 else 0)
        values.put(TripEntry.tripToFuel, toFuel)
        // A running pause is stored in mode 3 so that it is still a pause when the recording is continued.
        values.put(TripEntry.tripMode, mode ?: if (paused) 3 else 0)
        // Fare, fee and earnings are written only when the trip ends. Running writes leave them as
        // they are, and undo resets them to 0.
        if (mode != null) {
            values.put(TripEntry.tripInProgress, 0)
            // Only a completed trip keeps its surge. Every other ending stores 10, meaning no
            // surge.
            values.put(TripEntry.tripSurgeRate, if (mode == 0) surgeRate else 10)
            values.put(TripEntry.tripFare, fare)
            values.put(TripEntry.tripToUber, toUber)
            values.put(TripEntry.tripEarnings, earnings)
        }
        contentResolver.update(uri, values, null, null)
        // Returns fare plus surge, which endTrip saves as the last price for the receipt.
        return fare + surge
    }

    /** The rider is on board: the on-hold part ends and the on-trip part begins. */
    fun pickUpRider() {
        // A second pickup does nothing.
        if (withRider) return
        val now = SystemClock.elapsedRealtime()
        // Freezes the on-hold seconds and restarts the phase clock for the on-trip part.
        onHoldTime = phaseSeconds(now)
        phaseStart = now
        withRider = true
        // The last fix marks the pickup and opens the on-trip path, so the path starts where the
        // rider got in. Before any fix, neither point is added.
        lastLocation?.let {
            pickups.add(LatLng(it.latitude, it.longitude))
            onTripPath.add(LatLng(it.latitude, it.longitude))
        }
        writeTrip(null)
        progress()
    }

    /** The pause begins; ending the trip in mode 3 ends it. */
    fun startPause() {
        // A pause can start only from the on-hold phase.
        if (withRider || paused) return
        val now = SystemClock.elapsedRealtime()
        // Freezes the on-hold part as a pickup does. The pause's own length then runs as on-trip
        // time, which the period totals leave out for mode 3.
        onHoldTime = phaseSeconds(now)
        phaseStart = now
        paused = true
        writeTrip(null)
        progress()
    }

    /**
     * Ends the running trip in the given mode and starts the next one, on hold. A completed or
     * canceled trip's results go to "last_values" for TripEndedActivity.
     */
    fun endTrip(mode: Int) {
        val uri = tripUri ?: return
        // Taken before the write so the receipt gets the on-trip seconds of the trip being ended.
        val onTrip = onTripTime
        // Copies the paths because startNextTrip replaces the live lists. The pickup count lets
        // undo drop any pickups made after this end.
        lastEnded = EndedTrip(uri, withRider, paused, phaseStart, onHoldTime, onHoldDist, onTripDist,
            ArrayList(onHoldPath), ArrayList(onTripPath), pickups.size)
        val fare = writeTrip(mode)
        // Only completed and canceled trips leave a receipt. A canceled trip shows its fee with no
        // surge, distance or duration.
        if (mode == 0 || mode == 2) {
            prefs.edit()
                .putString("location_service_last_price", currencyFormat.format(fare))
                .putInt("location_service_last_surge", if (mode == 0) surgeRate else 10)
                .putFloat("location_service_last_distance", if (mode == 0) onTripDist * 0.01f else 0f)
                .putLong("location_service_last_duration", if (mode == 0) onTrip.toLong() else 0L)
                .putString("location_service_last_path", PolyUtil.encode(onTripPath))
                .putLong("location_service_last_trip_id", ContentUris.parseId(uri))
                .apply()
        }
        // Totals are summed before the next trip row exists. The snackbar's tripNumber - 1 is the
        // trip just ended, because startNextTrip has already counted up.
        updatePeriod(false)
        startNextTrip()
        progress()
        SnackbarBuilder.make(this, getString(R.string.snackbar_trip_ended, tripNumber - 1), Snackbar.LENGTH_LONG)
            .setAction(getString(R.string.quick_undo)) { undoTripEnd() }.show()
        // The flag stays set, and isReceiptShown reports it, until setReceiptShown clears it.
        if ((mode == 0 || mode == 2) && prefs.getBoolean("trip_ended_auto_open", true)) {
            receiptShown = true
            startActivity(Intent(this, TripEndedActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private fun startNextTrip() {
        // Without a period, no next trip is created and the ended trip's state stays in memory.
        val period = periodUri ?: return
        val now = System.currentTimeMillis()
        var categoryName = ""
        // The new trip takes the ended trip's category from its row. The loaded rates stay as they
        // are, since the category is the same.
        contentResolver.query(tripUri!!, arrayOf(TripEntry.tripCategoryName), null, null, null)?.use {
            if (it.moveToFirst()) categoryName = it.getString(0)
        }
        tripNumber++
        val values = newTrip(ContentUris.parseId(period), tripNumber, now, categoryName)
        tripUri = contentResolver.insert(TripEntry.tripUri, values)
        tripStart = now
        phaseStart = SystemClock.elapsedRealtime()
        withRider = false
        paused = false
        onHoldTime = 0
        onHoldDist = 0
        onTripDist = 0
        surgeRate = 10
        onHoldPath = ArrayList()
        onTripPath = ArrayList()
        // The next trip's on-hold path starts at the last known point, where the previous trip
        // ended.
        lastLocation?.let { onHoldPath.add(LatLng(it.latitude, it.longitude)) }
        // Holds the running trip's row id, or 0 when the insert returned no URI.
        prefs.edit().putLong("recording_active", tripUri?.let { ContentUris.parseId(it) } ?: 0L).apply()
    }

    /** Brings back the trip whose end was the last step, dropping the trip started after it. */
    fun undoTripEnd(): Boolean {
        // Undo needs a stored trip end and a new trip that has had neither a pickup nor a pause.
        val ended = lastEnded ?: return false
        if (withRider || paused) return false
        // The trip started by the end is deleted, together with any on-hold time and distance it
        // gathered.
        tripUri?.let { contentResolver.delete(it, null, null) }
        tripUri = ended.tripUri
        tripNumber--
        withRider = ended.withRider
        paused = ended.paused
        // Restoring the old phase start keeps the clock running as if the trip had never ended, so
        // the time since the end counts toward the restored phase.
        phaseStart = ended.phaseStart
        onHoldTime = ended.onHoldTime
        onHoldDist = ended.onHoldDist
        onTripDist = ended.onTripDist
        onHoldPath = ArrayList(ended.onHoldPath)
        onTripPath = ArrayList(ended.onTripPath)
        // Drops pickups added after the end. The ended trip's own pickup stays.
        while (pickups.size > ended.pickups) pickups.removeAt(pickups.size - 1)
        lastEnded = null
        // Marks the row as in progress again and clears its end results. writeTrip(null) then
        // rewrites times, distances and mode from the restored state.
        contentResolver.update(ended.tripUri, ContentValues().apply {
            put(TripEntry.tripInProgress, 1)
            put(TripEntry.tripFare, 0f)
            put(TripEntry.tripToUber, 0f)
            put(TripEntry.tripEarnings, 0f)
        }, null, null)
        writeTrip(null)
        updatePeriod(false)
        prefs.edit().putLong("recording_active", ContentUris.parseId(ended.tripUri)).apply()
        sendBroadcast(Intent("intent_filter_undo").setPackage(packageName))
        return true
    }

    /** Ends the period: the trip on hold becomes its way home, and the totals are written. */
    fun endPeriod() {
        val uri = tripUri ?: return
        // A trip with a rider is completed and a pause is closed as a pause. An on-hold trip with
        // no time and no distance is deleted, and any other on-hold trip becomes the way home.
        if (withRider) {
            writeTrip(0)
        } else if (paused) {
            writeTrip(3)
        } else if (phaseSeconds() == 0 && onHoldDist == 0) {
            contentResolver.delete(uri, null, null)
        } else {
            writeTrip(1)
        }
        // Totals are summed after the last trip is written or deleted, so they include that
        // change.
        updatePeriod(true)
        finishRecording()
    }

    /** The period was deleted on its screen while recording: recording stops without saving. */
    private fun deletePeriod() {
        periodUri?.let { contentResolver.delete(it, null, null) }
        finishRecording()
    }

    /**
     * Steps: go offline, clear recording_active, set the last price to "-", then clear tripUri.
     * With tripUri null, the notification update inside progress does nothing. Finally the service
     * leaves the foreground and stops.
     */
    private fun finishRecording() {
        setOnline(false)
        prefs.edit().putLong("recording_active", 0L).putString("location_service_last_price", "-").apply()
        tripUri = null
        progress()
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE) else stopForeground(true)
        stopSelf()
    }

    /** Sums the period's trips as TripActivity's save does; at the end also closes the period. */
    private fun updatePeriod(ended: Boolean) {
        val period = periodUri ?: return
        var earnings = 0f
        var toFuel = 0f
        var cash = 0f
        var duration = 0
        var distance = 0
        var trips = 0
        val projection = arrayOf(TripEntry.tripMode, TripEntry.tripEarnings, TripEntry.tripToFuel, TripEntry.tripCash,
            TripEntry.tripOnHoldTime, TripEntry.tripOnTripTime, TripEntry.tripOnHoldDistance, TripEntry.tripOnTripDistance, TripEntry.tripInProgress)
        contentResolver.query(TripEntry.tripUri, projection, TripEntry.periodId + "=?",
            arrayOf(ContentUris.parseId(period).toString()), null)?.use {
            while (it.moveToNext()) {
                val mode = it.getInt(0)
                // Counts completed trips only when they are no longer in progress.
                if (mode == 0 && it.getInt(8) == 0) trips++
                earnings += it.getFloat(1)
                toFuel += it.getFloat(2)
                cash += it.getFloat(3)
                // For a pause (mode 3) only the on-hold part counts as time, because its on-trip
                // column holds the pause length. For example, 120 s on hold and 600 s paused add
                // 120. Distance always counts both parts.
                duration += it.getInt(4) + if (mode == 3) 0 else it.getInt(5)
                distance += it.getInt(6) + it.getInt(7)
            }
        }
        val values = ContentValues().apply {
            put(PeriodEntry.periodEarnings, earnings)
            put(PeriodEntry.periodToFuel, toFuel)
            put(PeriodEntry.periodCash, cash)
            put(PeriodEntry.periodDuration, duration)
            put(PeriodEntry.periodDistance, distance)
            put(PeriodEntry.periodNumberOfTrips, trips)
            // Only the final update closes the period and stores its end time and pickup points.
            if (ended) {
                put(PeriodEntry.periodInProgress, 0)
                put(PeriodEntry.periodFinalTime, System.currentTimeMillis())
                put(PeriodEntry.periodPickupLocations, PolyUtil.encode(pickups))
            }
        }
        contentResolver.update(period, values, null, null)
    }

    /** Marks the signed-in driver online for friends while the activity is shared. */
    private fun setOnline(online: Boolean) {
        // Without a signed-in user nothing is written.
        val user = FirebaseAuth.getInstance().currentUser ?: return
        if (prefs.getBoolean("share_activity", false)) {
            // Writes only while the user shares their activity. The write is started but not
            // awaited.
            FirebaseFirestore.getInstance().document("users/${user.uid}/data/connection").set(mapOf("online" to online))
        }
    }

    /**
     * Every state change both tells bound screens and refreshes the notification.
     */
    private fun progress() {
        sendBroadcast(Intent("intent_filter_progress").setPackage(packageName))
        updateNotification()
    }

    private fun buildNotification(): Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every rebuild. Creating a channel with an existing id does not add a second
            // channel.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                getString(R.string.notification_recording), NotificationManager.IMPORTANCE_LOW))
        }
        // Tapping the notification opens the quick progress screen.
        val open = PendingIntent.getActivity(this, 0, Intent(this, QuickProgressActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID)
        else Notification.Builder(this)
        return builder.setSmallIcon(R.drawable.ic_receipt).setContentTitle(getString(R.string.notification_recording))
            .setContentText(goalMessage()).setContentIntent(open).setOngoing(true).build()
    }

    /** The period's earnings against its earnings goal, or its trips when it has no goal. */
    fun goalMessage(): String {
        // The text is empty when there is no period or its row is missing.
        val period = periodUri ?: return ""
        contentResolver.query(period, arrayOf(PeriodEntry.periodEarnings, PeriodEntry.periodGoalEarnings,
            PeriodEntry.periodNumberOfTrips), null, null, null)?.use {
            if (it.moveToFirst()) {
                // With a goal above 0, shows earnings against the goal; otherwise shows earnings
                // and the trip count.
                return if (it.getFloat(1) > 0f) getString(R.string.notification_goal,
                    currencyFormat.format(it.getFloat(0)), currencyFormat.format(it.getFloat(1)))
                else getString(R.string.quick_period_values, currencyFormat.format(it.getFloat(0)), it.getInt(2))
            }
        }
        return ""
    }

    private fun updateNotification() {
        // Does nothing before the first start or after the recording has finished, so a late
        // broadcast cannot bring back a removed notification.
        if (!started || tripUri == null) return
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, buildNotification())
    }

    /** The icon over other apps that reopens the recording, where the user allows overlays. */
    @SuppressLint("RtlHardcoded")
    fun setFloatingIconVisible(visible: Boolean) {
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Hiding the icon, or having no running trip, removes any icon that is shown.
        if (!visible || tripUri == null) {
            floatingIcon?.let { windowManager.removeView(it) }
            floatingIcon = null
            return
        }
        // Keeps at most one icon, and shows it only where overlays are allowed. Before Android 6
        // no overlay permission is checked.
        if (floatingIcon != null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))) return
        floatingIcon = ImageView(this).apply {
            setImageResource(R.drawable.ic_receipt)
            setOnClickListener {
                startActivity(Intent(this@LocationServiceGoogle, QuickProgressActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        windowManager.addView(floatingIcon, overlayParams())
    }

    /** Puts the floating icon behind what the user touches (true) or back in front (false). */
    fun adjustOverlayDepth(behind: Boolean) {
        // New flags and alpha apply at once to an icon already shown. Without an icon they take
        // effect the next time one is shown.
        overlayBehind = behind
        floatingIcon?.let { (getSystemService(Context.WINDOW_SERVICE) as WindowManager).updateViewLayout(it, overlayParams()) }
    }

    /**
     * Behind means touches pass through and the icon is drawn at 30 percent. In front it takes
     * taps but never focus, so key input stays with the app underneath.
     */
    private fun overlayParams() = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            if (overlayBehind) WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE else 0,
        PixelFormat.TRANSLUCENT).apply {
        // Anchored at the top left of the screen.
        gravity = Gravity.TOP or Gravity.LEFT
        alpha = if (overlayBehind) 0.3f else 1f
    }

    /**
     * endTrip sets this flag when it opens the receipt, and isReceiptShown reads it back.
     */
    fun setReceiptShown(shown: Boolean) {
        receiptShown = shown
    }

    fun isReceiptShown() = receiptShown

    companion object {
        /**
         * Used both by startForeground and by each notify, so each update replaces the same
         * notification.
         */
        private const val NOTIFICATION_ID = 7

        /** The row of a trip that starts on hold, as every trip of a recording starts. */
        fun newTrip(periodId: Long, number: Int, start: Long, categoryName: String) = ContentValues().apply {
            // All counters and charges start at 0. Mode, fare and the in-progress flag are not set
            // here.
            put(TripEntry.periodId, periodId)
            put(TripEntry.tripNumber, number)
            put(TripEntry.tripStartTime, start)
            put(TripEntry.tripOnHoldTime, 0)
            put(TripEntry.tripOnTripTime, 0)
            put(TripEntry.tripOnHoldDistance, 0)
            put(TripEntry.tripOnTripDistance, 0)
            put(TripEntry.tripToUber, 0f)
            put(TripEntry.tripToFuel, 0f)
            put(TripEntry.tripToll, 0f)
            put(TripEntry.tripCategoryName, categoryName)
        }
        private const val CHANNEL_ID = "recording"
    }
}
