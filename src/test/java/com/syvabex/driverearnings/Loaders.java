package com.syvabex.driverearnings;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

/** Runs the main looper until the activity's loaders, which query on a background thread, have delivered. */
final class Loaders {
    static void settle(FragmentActivity activity) {
        try {
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (!LoaderManager.getInstance(activity).hasRunningLoaders()) return;
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("loaders still running");
    }
}
