package com.syvabex.driverearnings.utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;

/**
 * Carries a lookup result back to the listener on the activity's UI thread.
 */
public final class AddressResultReceiver extends ResultReceiver {
    /**
     * Held weakly so a pending lookup does not keep a finished activity in memory.
     */
    private final WeakReference<Activity> activityRef;
    private final e.s.c.l<String, e.n> listener;

    public AddressResultReceiver(final Activity activity, final e.s.c.l<? super String, e.n> listener) {
        // With no handler, results arrive on the sending thread, which is the service's worker
        // thread here. That is why they are reposted to the UI thread.
        super(null);
        e.s.d.i.f(activity, "activity");
        e.s.d.i.f(listener, "listener");
        this.listener = (e.s.c.l<String, e.n>) listener;
        activityRef = new WeakReference<>(activity);
    }

    public final e.s.c.l<String, e.n> getListener() {
        return listener;
    }

    @Override
    protected void onReceiveResult(
            final int resultCode,
            final Bundle resultData
    ) {
        e.s.d.i.f(resultData, "resultData");
        final Activity activity = activityRef.get();
        // If the activity is already gone, the result is discarded.
        if (activity == null) return;
        activity.runOnUiThread(() -> deliverResult(this, resultData));
    }

    private static void deliverResult(
            final AddressResultReceiver this$0,
            final Bundle resultData
    ) {
        e.s.d.i.f(this$0, "this$0");
        e.s.d.i.f(resultData, "$resultData");
        final e.s.c.l<String, e.n> callback = this$0.getListener();
        String string = resultData.getString("address_result_key");
        // A missing result string is passed on as an empty string, never null.
        callback.c(string == null ? "" : string);
    }
}
