/*
 * Reverse-geocodes one location per intent on IntentService's single worker thread and reports the
 * text through the ResultReceiver supplied in the intent. onHandleIntent reads the location and
 * receiver extras and asks Geocoder for one address. It joins that address's lines and hands the
 * text to deliverResult, with code 0 when an address was found and 1 otherwise. On an I/O failure
 * the text is a degrees-minutes-seconds string from formatCoordinates instead. The receiver field
 * holds state for the current intent only and is cleared after each delivery.
 */
package com.syvabex.driverearnings.utils;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public final class FetchAddressIntentService extends IntentService {
    private ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddress");
    }

    /**
     * Formats each axis as a hemisphere letter, whole degrees, whole minutes and seconds to three
     * decimals. For example, latitude -33.8688 gives S and 33, then 0.8688×60=52.128 gives 52',
     * then 0.128×60=7.68 gives S 33º52'7.680".
     */
    private String formatCoordinates(LatLng location) {
        final StringBuilder builder = new StringBuilder();
        double latitude = location.latitude;

        if (latitude < 0) {
            builder.append("S ");
            latitude = -latitude;
        } else {
            builder.append("N ");
        }
        int degrees = (int) latitude;
        latitude = (latitude - degrees) * 60;
        final int latitudeMinutes = (int) latitude;
        latitude = (latitude - latitudeMinutes) * 60;

        builder.append(degrees);
        builder.append("º");
        builder.append(latitudeMinutes);
        builder.append("'");
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale is.
        builder.append(String.format(Locale.ENGLISH, "%.3f", latitude));
        builder.append("\", ");
        double longitude = location.longitude;

        if (longitude < 0) {
            builder.append("W ");
            longitude = -longitude;
        } else {
            builder.append("E ");
        }
        degrees = (int) longitude;
        longitude = (longitude - degrees) * 60;
        final int longitudeMinutes = (int) longitude;
        longitude = (longitude - longitudeMinutes) * 60;

        builder.append(degrees)
                .append("º")
                .append(longitudeMinutes)
                .append("'");
        return builder.append(String.format(Locale.ENGLISH, "%.3f", longitude))
                .append("\"").toString();
    }

    private void deliverResult(int resultCode, final String message) {
        final Bundle bundle = new Bundle();
        bundle.putString("address_result_key", message);
        if (resultReceiver != null) {
            resultReceiver.send(resultCode, bundle);
        }
        // Cleared so that the next intent cannot send to this request's receiver.
        resultReceiver = null;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String resultMessage = "";
        // Get the location passed to this service through an extra.
        final Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        final LatLng location;
        if (intent == null) {
            location = null;
        } else {
            location = intent.getParcelableExtra("address_location");
        }
        // Without a location nothing is sent, so the caller's listener is never invoked.
        if (location == null) return;

        resultReceiver = intent.getParcelableExtra("address_receiver");

        List<Address> addresses = null;
        // Asks for at most one result. An IOException sets the coordinates as the message and an
        // invalid coordinate leaves the message empty; both then take code 1 because addresses
        // stays null.
        try {
            addresses = geocoder.getFromLocation(
                    location.latitude,
                    location.longitude, 1
            );
        } catch (final IOException e) {
            // Catch network or other I/O problems.
            resultMessage = formatCoordinates(location);
            e.printStackTrace();
        } catch (final IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            illegalArgumentException.printStackTrace();
        }

        int resultCode;

        // Handle case where no address was found.
        if (addresses == null || addresses.isEmpty()) {
            resultCode = 1;
        } else {
            final Address address = addresses.get(0);
            final List<String> addressFragments = new ArrayList<>();

            // Fetch the address lines using {@code getAddressLine}.
            final int max = address.getMaxAddressLineIndex();
            // getMaxAddressLineIndex is -1 when the address has no lines, which gives an empty
            // message with code 0.
            for (int i = 0; i <= max; i += 1) {
                addressFragments.add(address.getAddressLine(i));
            }
            resultMessage = TextUtils.join(System.getProperty("line.separator"), addressFragments);
            resultCode = 0;
        }

        deliverResult(resultCode, resultMessage);
    }
}
