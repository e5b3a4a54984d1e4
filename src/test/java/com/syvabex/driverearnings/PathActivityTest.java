/*
 * Launches the path screen with an on-hold path and an on-trip path passed as encoded polyline
 * extras, then reads back the Google map the screen drew into. It checks that each path becomes
 * one polyline, that three markers mark the start, the point where waiting turns into the trip,
 * and the destination, and that the camera bounds take in every point.
 */
package com.syvabex.driverearnings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.PolyUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PathActivityTest {
    @Test
    public void drawsBothPathsWithTheirMarkersAndFitsTheCamera() {
        List<LatLng> onHold = Arrays.asList(new LatLng(48.80, 2.30), new LatLng(48.82, 2.31));
        // The on-trip path begins at the last on-hold point, (48.82, 2.31), so the second marker
        // sits where waiting ends and the trip starts.
        List<LatLng> onTrip = Arrays.asList(new LatLng(48.82, 2.31), new LatLng(48.84, 2.33), new LatLng(48.86, 2.35));
        Intent intent = new Intent().putExtra("on_hold_path", PolyUtil.encode(onHold))
                .putExtra("on_trip_path", PolyUtil.encode(onTrip));
        PathActivity activity = Robolectric.buildActivity(PathActivity.class, intent).setup().get();
        // A one-element array lets the async map callback pass the map out of the lambda; idling
        // the main looper below delivers that callback.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.path_map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, map[0].getPolylines().size());
        // Only the on-trip list has three points, so the second polyline is the on-trip one.
        assertEquals(3, map[0].getPolylines().get(1).getPoints().size());
        List<Marker> markers = map[0].getMarkers();
        assertEquals(3, markers.size());
        assertEquals(R.drawable.ic_marker_start, markers.get(0).getOptions().getIcon().getResourceId());
        assertEquals(R.drawable.ic_marker_navigation_start, markers.get(1).getOptions().getIcon().getResourceId());
        assertEquals(R.drawable.ic_marker_destination, markers.get(2).getOptions().getIcon().getResourceId());
        assertEquals(48.86, markers.get(2).getPosition().latitude, 1e-5);
        // The bounds run from the lowest latitude, 48.80 at the first on-hold point, to the
        // highest longitude, 2.35 at the last on-trip point.
        LatLngBounds bounds = map[0].getCamera().getBounds();
        assertEquals(48.80, bounds.southwest.latitude, 1e-5);
        assertEquals(2.35, bounds.northeast.longitude, 1e-5);
    }
}
