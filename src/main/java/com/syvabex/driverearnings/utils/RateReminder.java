/*
 * Counts app launches in SharedPreferences and, on every seventh counted launch, shows a dialog
 * asking the user to rate the app in the store. A launch counts only when at least 12 hours have
 * passed since the last counted one. Counting stops for good once the user presses the rate or the
 * negative button, because both store a flag. The editor opened for the count is handed to the
 * dialog so that its buttons can write that flag later.
 */
package com.syvabex.driverearnings.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.TextView;

import com.syvabex.driverearnings.R;

public class RateReminder {

    public static void showRateReminderIfDue(final Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("rate_reminder",
                Context.MODE_PRIVATE);
        final long currentTime = System.currentTimeMillis();
        // A missing timestamp reads as 0, so the first call counts as a launch unless the flag is
        // already set.
        final long lastLaunchTime = sharedPreferences.getLong("time_last_launch", 0);
        boolean dontShowAgain = sharedPreferences.getBoolean("dont_show_again_2", false);

        // Launches are counted at most once every 12 hours
        if (!dontShowAgain && (currentTime - lastLaunchTime) >= 43200000L) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

            int launchCount = sharedPreferences.getInt("launch_count", 0) + 1;
            prefsEditor.putInt("launch_count", launchCount);
            prefsEditor.putLong("time_last_launch", currentTime);

            // With launches at least 12 hours apart, the seventh shows the dialog and resets the
            // count, so the next dialog comes seven counted launches later.
            if (launchCount >= 7) {
                prefsEditor.putInt("launch_count", 0);
                showRateDialog(context, prefsEditor);
            }
            // The dialog does not block, so the reset count and the new timestamp are stored
            // whether or not a button is ever pressed.
            prefsEditor.apply();
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences.Editor prefsEditor) {
        // The context is cast to Activity to reach its inflater, so callers must pass an Activity.
        TextView titleView = (TextView) ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_custom_title, null);
        titleView.setText(R.string.rate_dialog_title);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCustomTitle(titleView)
                .setMessage(R.string.rate_dialog_text)
                .setPositiveButton(R.string.rate_dialog_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (prefsEditor != null) {
                            // The flag is written before the store is opened, so the reminder
                            // stops even when the store cannot be opened.
                            prefsEditor.putBoolean("dont_show_again_2", true);
                            prefsEditor.commit();
                        }
                        // A device with no store app to open the link just closes the dialog.
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.syvabex.driverearnings")));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNeutralButton(R.string.rate_dialog_later, new DialogInterface.OnClickListener() {
                    // Only closes the dialog; the count was already reset, so the reminder comes
                    // back after seven more counted launches.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(R.string.rate_dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (prefsEditor != null) {
                            prefsEditor.putBoolean("dont_show_again_2", true);
                            prefsEditor.commit();
                        }
                    }
                });
        builder.create().show();
    }
}
