/*
 * Decides where the app goes on launch. If the location service is already running, it jumps
 * straight to QuickProgressActivity. If preferences still hold an unfinished recording id, it asks
 * whether to resume or discard that recording. Otherwise it runs a one-time fuel data migration on
 * a background thread and then opens the welcome or main screen after a minimum splash time. The
 * dialog and the sequence share the last_values preferences, and the discard and cancel paths mark
 * the user offline in Firestore before starting the normal sequence.
 */
package com.syvabex.driverearnings

import android.app.ActivityManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.syvabex.driverearnings.data.Contract.PeriodEntry
import com.syvabex.driverearnings.data.Contract.TripEntry
import com.syvabex.driverearnings.utils.LocationServiceGoogle
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class SplashActivity : AppCompatActivity() {
    private var firestore: FirebaseFirestore? = null
    private lateinit var mPrefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        firestore = FirebaseFirestore.getInstance()
        mPrefs = getSharedPreferences("last_values", MODE_PRIVATE)
        // Written on every launch, so any earlier false value is reset here.
        mPrefs.edit().putBoolean("show_fuel", true).apply()
        // A value of 0 means no recording is pending; any other value is the trip row id that
        // showRecordingDialog works with.
        val recId = mPrefs.getLong("recording_active", 0L)
        if (isServiceRunning(LocationServiceGoogle::class.java)) {
            Intent(this, QuickProgressActivity::class.java).apply {
                // Clearing the task removes the splash screen from the back stack, so back never
                // returns to it.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(this)
            }
        } else {
            if (recId != 0L)
                showRecordingDialog(recId)
            else
                startSplashSequence()
        }
    }

    override fun onStart() {
        super.onStart()
        // Lets the layout draw behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    private fun startSplashSequence() {
        // The migration runs off the main thread, and navigation is posted back to the UI thread
        // because it starts an activity.
        val task: (AnkoAsyncContext<SplashActivity>) -> Unit = { ctx ->
            val startTime = System.currentTimeMillis()
            checkVersionAndMigrate(ctx)
            ctx.uiThread {
                // Keeps the splash screen visible for at least two seconds
                Handler(Looper.getMainLooper()).apply {
                    val switchNext = Runnable {
                        navigateToNextScreen(ctx)
                    }
                    val elapsed = System.currentTimeMillis() - startTime
                    // For example, a 1500 ms migration leaves 500 ms to wait, while a 1950 ms one
                    // leaves 50 ms, which is below the 100 ms cutoff, so the switch happens at
                    // once.
                    val remainingDelay = 2000 - elapsed
                    if (remainingDelay < 100)
                        switchNext.run()
                    else
                        postDelayed(switchNext, remainingDelay)
                }
            }
        }
        doAsync(task = task)
    }

    private fun navigateToNextScreen(ctx: AnkoAsyncContext<SplashActivity>) {
        // The weak reference yields null once the activity is gone, and in that case nothing is
        // started.
        ctx.weakRef.get()?.apply {
            // show_welcome defaults to true, so WelcomeActivity opens unless the flag has been
            // stored as false.
            val intent =
                if (mPrefs.getBoolean("show_welcome", true)) Intent(
                    this,
                    WelcomeActivity::class.java
                ) else
                    Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    // Runs the data migration once after an update from an older version code
    private fun checkVersionAndMigrate(ctx: AnkoAsyncContext<SplashActivity>) {
        ctx.weakRef.get()?.apply {
            // 0 means no code was ever stored, as on a fresh install; that case skips
            // migrateFuelData but still records 59 below.
            val currentVersion = mPrefs.getInt("last_version_code", 0)
            if (59 == currentVersion)
                return
            val edit = mPrefs.edit()

            // Only stored codes from 1 to 14 trigger the fuel migration; any other value apart
            // from 59 is simply overwritten.
            if (currentVersion in 1..14) {
                migrateFuelData()
            }

            edit.putInt("last_version_code", 59).apply()
        }
    }

    /**
     * For every period row, sums trip_to_fuel over that period's trips and writes the sum into
     * period_to_fuel, so trips holding 10.5 and 4.5 give 15.0. A period with no trips gets 0, and
     * a period whose trip query returns a null cursor is left unchanged.
     */
    private fun migrateFuelData() {
        val periodProjection = arrayOf("_id")
        val periodCursor =
            contentResolver.query(
                PeriodEntry.periodUri,
                periodProjection,
                null, null, null
            )
        periodCursor?.use {
            while (it.moveToNext()) {
                val periodId = it.getLong(0)
                val tripProjection = arrayOf("trip_to_fuel")
                val tripSelectionArgs = arrayOf(periodId.toString())
                val tripCursor =
                    contentResolver.query(
                        TripEntry.tripUri,
                        tripProjection, "period_id=?",
                        tripSelectionArgs, null
                    )
                // Inside this block `it` is the trip cursor, shadowing the period cursor of the
                // outer block.
                tripCursor?.use {
                    var fuelTotal = 0f
                    while (it.moveToNext()) {
                        fuelTotal += it.getFloat(0)
                    }
                    val periodFuelValues = ContentValues()
                    periodFuelValues.put("period_to_fuel", fuelTotal)
                    contentResolver.update(
                        ContentUris.withAppendedId(
                            PeriodEntry.periodUri,
                            periodId
                        ), periodFuelValues, null, null
                    )
                }
            }
        }
    }

    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        // getRunningServices is deprecated; the match is on the fully qualified class name of each
        // running service.
        @Suppress("DEPRECATION")
        return (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getRunningServices(
                Int.MAX_VALUE
            ).any {
                serviceClass.name == it.service.className
            }
    }

    private fun showRecordingDialog(recordingId: Long) {
        val titleView =
            layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        titleView.setText(R.string.dialog_rec_active_title)
        AlertDialog.Builder(this).setCustomTitle(titleView).setMessage(R.string.dialog_rec_active_message).setPositiveButton(
            R.string.dialog_rec_active_continue
        ) { _, _ ->
            Intent(this, LocationServiceGoogle::class.java).apply {
                // The intent data carries the trip URI built from the pending recording id.
                data = ContentUris.withAppendedId(
                    TripEntry.tripUri,
                    recordingId
                )
                startService(this)
            }
            Intent(this, QuickProgressActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(this)
            }
        }.setNegativeButton(R.string.dialog_rec_active_cancel) { _, _ ->
            val projection = arrayOf("period_id")
            // Discarding looks up the trip's period_id and deletes that whole period row, not just
            // the trip; if the trip row is gone, moveToFirst fails and nothing is deleted.
            contentResolver.query(
                ContentUris.withAppendedId(TripEntry.tripUri, recordingId),
                projection, null, null, null
            )?.use {
                if (it.moveToFirst())
                    contentResolver.delete(
                        ContentUris.withAppendedId(
                            PeriodEntry.periodUri,
                            it.getLong(0)
                        ), null, null
                    )
            }
            // Resetting recording_active to 0 stops the dialog from appearing again on the next
            // launch.
            mPrefs.edit().putString("location_service_last_price", "-").putLong(
                "recording_active", 0L
            ).apply()
            setUserOffline()
            startSplashSequence()
        }.setOnCancelListener {
            // Dismissing the dialog without a button leaves recording_active set, so the same
            // dialog appears on the next launch.
            setUserOffline()
            startSplashSequence()
        }.create().show()
    }

    private fun setUserOffline() {
        // Acts only when share_activity is on and a user is signed in; the result of the Firestore
        // update is not checked.
        if (mPrefs.getBoolean("share_activity", false)) {
            val user = FirebaseAuth.getInstance().currentUser
            user?.apply {
                firestore?.document("users/${uid}/data/connection")?.update("online", false)
            }
        }
    }
}
