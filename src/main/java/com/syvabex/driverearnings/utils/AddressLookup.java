/*
 * Starts reverse geocoding for one map location: the listener is wrapped in an
 * AddressResultReceiver that travels with the location to FetchAddressIntentService, and the
 * listener later gets the resulting text on the activity's UI thread.
 */
package com.syvabex.driverearnings.utils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AddressLookup {

    public static void fetchAddress(
            Activity activity,
            LatLng location,
            Function1<? super String, Unit> listener
    ) {
        Objects.requireNonNull(activity, "activity");
        Objects.requireNonNull(location, "location");
        Objects.requireNonNull(listener, "listener");
        AddressResultReceiver addressResultReceiver = new AddressResultReceiver(activity, listener);
        final Intent intent = new Intent(activity, FetchAddressIntentService.class);
        // These extra keys must match the ones FetchAddressIntentService reads, or no result ever
        // comes back.
        intent.putExtra("address_receiver", addressResultReceiver);
        intent.putExtra("address_location", location);
        activity.startService(intent);
    }
}
