/*
 * Carries a geocoding result from FetchAddressIntentService to a listener. It moves to the
 * activity's UI thread before invoking the listener, and drops the result if the activity has been
 * garbage-collected.
 */
package com.syvabex.driverearnings.utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AddressResultReceiver extends ResultReceiver {
    /**
     * Weak so that a pending request does not keep a finished activity alive.
     */
    private final WeakReference<Activity> activityRef;
    private final Function1<String, Unit> listener;

    public AddressResultReceiver(final Activity activity, final Function1<? super String, Unit> listener) {
        // No Handler is given, so onReceiveResult runs on whichever thread calls send, not on the
        // main thread.
        super(null);
        Objects.requireNonNull(activity, "activity");
        Objects.requireNonNull(listener, "listener");
        // The cast holds because a function that accepts any supertype of String accepts a String.
        this.listener = (Function1<String, Unit>) listener;
        activityRef = new WeakReference<>(activity);
    }

    public final Function1<String, Unit> getListener() {
        return listener;
    }

    @Override
    protected void onReceiveResult(
            final int resultCode,
            final Bundle resultData
    ) {
        Objects.requireNonNull(resultData, "resultData");
        final Activity activity = activityRef.get();
        if (activity == null) return;
        activity.runOnUiThread(() -> deliverResult(resultData));
    }

    private void deliverResult(
            final Bundle resultData
    ) {
        final Function1<String, Unit> callback = getListener();
        String address = resultData.getString("address_result_key");
        // A missing result key yields an empty string; resultCode is never read here.
        callback.invoke(address == null ? "" : address);
    }
}
