/*
 * Stores a period whose trips have different on-hold and on-trip paths, opens the period map on
 * it, and drives the Google map's marker and map click listeners and the previous and next buttons
 * directly. It checks which trips get a marker and where, how many route polylines a selection
 * draws, how the other markers are dimmed, that a newly inserted trip shows up on the open map,
 * and that the markers return after the activity is recreated.
 */
package com.syvabex.driverearnings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.PolyUtil;
import com.syvabex.driverearnings.data.Contract.PeriodEntry;
import com.syvabex.driverearnings.data.Contract.TripEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PeriodMapActivityTest {

    /**
     * Encodes a two-point route from (lat, 2.0) to (lat + 0.01, 2.01), so path(40.02) starts at
     * 40.02 and ends at 40.03.
     */
    private static String path(double lat) {
        return PolyUtil.encode(Arrays.asList(new LatLng(lat, 2.0), new LatLng(lat + 0.01, 2.01)));
    }

    /**
     * Stores a mode-0 trip with both path columns; a null or empty string gives a trip without
     * that route.
     */
    private static void insertTrip(long periodId, int number, String onHoldPath, String tripPath) {
        ContentValues trip = new ContentValues();
        trip.put(TripEntry.periodId, periodId);
        trip.put(TripEntry.tripMode, 0);
        trip.put(TripEntry.tripNumber, number);
        trip.put(TripEntry.tripOnHoldPath, onHoldPath);
        trip.put(TripEntry.tripPath, tripPath);
        RuntimeEnvironment.getApplication().getContentResolver().insert(TripEntry.tripUri, trip);
    }

    @Test
    public void marksEveryTripAndDrawsTheSelectedRoute() {
        ContentValues period = new ContentValues();
        period.put(PeriodEntry.periodInitialTime, 1L);
        Uri periodUri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(PeriodEntry.periodUri, period);
        long id = ContentUris.parseId(periodUri);
        // Trip 1 has both routes, trip 2 has only an on-hold route, and trip 3 has none.
        insertTrip(id, 1, path(40.0), path(40.02));
        insertTrip(id, 2, path(41.0), null);
        insertTrip(id, 3, "", "");  // no path: no marker

        ActivityController<PeriodMapActivity> controller = Robolectric.buildActivity(PeriodMapActivity.class,
                new Intent(Intent.ACTION_VIEW, periodUri)).setup();
        PeriodMapActivity activity = controller.get();
        Loaders.settle(activity);
        // The map is taken from the fragment's async callback into a one-element array; idling the
        // main looper delivers it.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.period_map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();

        List<Marker> markers = map[0].getMarkers();
        assertEquals(2, markers.size());
        // Trip 1's marker is at 40.02, the first point of its on-trip route, not at 40.01, where
        // its on-hold route ends.
        assertEquals(40.02, markers.get(0).getPosition().latitude, 1e-5);
        // The second trip has only its on-hold path: its marker is at that path's end.
        assertEquals(41.01, markers.get(1).getPosition().latitude, 1e-5);
        assertNotNull(map[0].getCamera());

        // Tapping a marker draws that trip's on-hold and trip routes and dims the other markers.
        map[0].getOnMarkerClickListener().onMarkerClick(markers.get(0));
        // Two polylines are drawn, trip 1's on-hold and on-trip routes, and the unselected trip 2
        // marker drops to alpha 0.32.
        assertEquals(2, map[0].getPolylines().size());
        assertEquals(0.32f, markers.get(1).getAlpha(), 0f);

        // Next selects the second trip, which has an on-hold route only.
        activity.findViewById(R.id.next_trip_button).performClick();
        // Trip 2 has no on-trip route, so only its on-hold polyline is drawn, and its own marker
        // is no longer dimmed.
        assertEquals(1, map[0].getPolylines().size());
        assertEquals(1f, markers.get(1).getAlpha(), 0f);
        // Previous wraps back to the first.
        activity.findViewById(R.id.previous_trip_button).performClick();
        activity.findViewById(R.id.previous_trip_button).performClick();
        assertEquals(1f, markers.get(1).getAlpha(), 0f);

        // Tapping the map clears the route.
        map[0].getOnMapClickListener().onMapClick(new LatLng(0, 0));
        assertTrue(map[0].getPolylines().isEmpty());
        assertEquals(1f, markers.get(0).getAlpha(), 0f);

        // New trip data leaves no dot selected, so previous starts again from the last dot.
        map[0].getOnMarkerClickListener().onMarkerClick(markers.get(0));
        insertTrip(id, 4, path(42.0), path(42.02));
        // The insert reaches the open map without any further call from the test, so this waits
        // until a marker appears at 42.02, the start of trip 4's on-trip route.
        TripActivityTest.idleUntil(() -> map[0].getMarkers().stream().anyMatch(m -> m.getPosition().latitude == 42.02));
        activity.findViewById(R.id.previous_trip_button).performClick();
        // Trip 4 has both routes, so selecting it draws two polylines.
        assertEquals(2, map[0].getPolylines().size());

        // After a rotation the trips delivered again are marked on the new map.
        controller.recreate();
        Loaders.settle(controller.get());
        ((SupportMapFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.period_map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, map[0].getMarkers().size());
    }
}
