/*
 * Binds to the recording service while this screen is visible and redraws its running trip and
 * period once a second. Each button runs one step on the bound service and then redraws at once,
 * so the screen does not wait for the next tick. A tap before the binding connects does nothing.
 * Ending the period also clears the task and opens the main screen. The icon drawn over other apps
 * is hidden while this screen shows the recording, and it comes back when the screen stops.
 */
package com.syvabex.driverearnings

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.format.DateUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.syvabex.driverearnings.utils.LocationServiceGoogle
import java.util.Locale

/**
 * Shows the running trip and period and steers the recording: rider picked up, trip ended,
 * canceled, to home, pause, undo and period ended.
 */
class QuickProgressActivity : AppCompatActivity() {
    private var locationService: LocationServiceGoogle? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Redraws, then posts itself again one second later. onStart starts this loop and onStop
     * removes it, so it runs only while the activity is visible.
     */
    private val ticker = object : Runnable {
        override fun run() {
            showProgress()
            handler.postDelayed(this, 1000L)
        }
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Hides the icon over other apps while this screen itself shows the recording. It then
            // draws at once instead of waiting up to a second for the ticker.
            locationService = (service as LocationServiceGoogle.LocalBinder).service
            locationService?.setFloatingIconVisible(false)
            showProgress()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            locationService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quick_progress)
        // Wires a button to one service step. A tap while no service is bound is ignored. After
        // the step the screen is redrawn, so the enabled buttons follow the new state straight
        // away.
        fun action(id: Int, step: (LocationServiceGoogle) -> Unit) =
            findViewById<Button>(id).setOnClickListener { locationService?.let { step(it); showProgress() } }
        action(R.id.quick_pickup_button) { it.pickUpRider() }
        action(R.id.quick_trip_end_button) { it.endTrip(0) }
        action(R.id.quick_to_home_button) { it.endTrip(1) }
        action(R.id.quick_cancel_button) { it.endTrip(2) }
        // One button both starts and ends a pause. While paused, it ends the pause trip in mode 3,
        // which also starts the next trip on hold.
        action(R.id.quick_pause_button) { if (it.paused) it.endTrip(3) else it.startPause() }
        action(R.id.quick_undo_button) { it.undoTripEnd() }
        action(R.id.quick_period_end_button) {
            it.endPeriod()
            // Clearing the task drops this screen and everything under it, so back cannot return
            // to the ended recording.
            startActivity(Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        }
        // The period line, with its goal message, opens the running period's goal.
        findViewById<View>(R.id.quick_period_values).setOnClickListener {
            locationService?.periodUri?.let { period ->
                startActivity(Intent(this, GoalActivity::class.java).setData(period).putExtra("activity_in_progress", true))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        bindService(Intent(this, LocationServiceGoogle::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        handler.post(ticker)
    }

    override fun onStop() {
        handler.removeCallbacks(ticker)
        // Shows the icon again while the service is still bound, because after unbinding this
        // screen has no way to reach it.
        locationService?.setFloatingIconVisible(true)
        locationService = null
        unbindService(serviceConnection)
        super.onStop()
    }

    private fun showProgress() {
        // Draws nothing until the service has connected.
        val service = locationService ?: return
        val unit = service.distanceUnitLabel()
        findViewById<TextView>(R.id.quick_trip_title).text = getString(R.string.quick_trip_title, service.tripNumber)
        // Before pickup the clock shows the on-hold time, which is still running. With a rider or
        // during a pause it shows the seconds of the current phase. A pause keeps adding to the
        // on-hold distance, so the distance shows the on-trip value only while a rider is on
        // board.
        val time = if (service.withRider || service.paused) service.onTripTime else service.currentOnHoldTime
        val distance = if (service.withRider) service.onTripDist else service.onHoldDist
        // Distance is kept in hundredths of the unit, so a stored 1234 shows as "12.34 km".
        findViewById<TextView>(R.id.quick_trip_values).text = getString(R.string.quick_trip_values,
            DateUtils.formatElapsedTime(time.toLong()),
            String.format(Locale.getDefault(), "%.2f %s", distance * 0.01f, unit),
            service.formatMoney(service.currentFare()))
        findViewById<TextView>(R.id.quick_period_values).text = service.goalMessage()
        // Before pickup the trip can be canceled or closed as the way home or start a pause; once
        // the rider is on board it can end or be canceled; while paused only the pause or the period ends.
        findViewById<View>(R.id.quick_pickup_button).isEnabled = !service.withRider && !service.paused
        findViewById<View>(R.id.quick_trip_end_button).isEnabled = service.withRider
        findViewById<View>(R.id.quick_cancel_button).isEnabled = !service.paused
        findViewById<View>(R.id.quick_to_home_button).isEnabled = !service.withRider && !service.paused
        findViewById<View>(R.id.quick_pause_button).isEnabled = !service.withRider
        findViewById<Button>(R.id.quick_pause_button).setText(if (service.paused) R.string.quick_pause_end else R.string.quick_pause)
    }
}
