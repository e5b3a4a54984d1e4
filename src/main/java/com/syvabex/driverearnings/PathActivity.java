package com.syvabex.driverearnings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.syvabex.driverearnings.utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class PathActivity extends FragmentActivity
        implements OnMapReadyCallback {

    /**
     * This field is used for storing trip location on hold and on trip paths
     */
    private String onHoldPath, onTripPath;

    /**
     * Determine a {@link LatLngBounds} that both key points on hold and on trip paths depend on
     *
     * @param onHoldPathPoints - location points on hold path
     * @param onTripPathPoints - location points on trip path
     * @return the bounds of the area depended on these paths
     */
    private LatLngBounds boundsOf(
            List<LatLng> onHoldPathPoints,
            List<LatLng> onTripPathPoints
    ) {
        /*
         * Declare an object to keep both on hold and on trip location points
         */
        List<LatLng> latLngList = new ArrayList<>();
        latLngList.addAll(onHoldPathPoints);
        latLngList.addAll(onTripPathPoints);

        // Returns null when both paths are empty, and the caller then skips the camera move.
        if (latLngList.size() == 0) {
            return null;
        }

        /*
         * Keep the minimum and maximum values of the coordinates
         */
        double minLat, maxLat, minLng, maxLng;
        // The starting extremes are inverted, so the first point sets all four bounds.
        minLat = 90.0;
        maxLat = -90.0;

        minLng = 180.0;
        maxLng = -180.0;

        /*
         * Correction value to avoid zero-sized boundaries
         */
        double correction = 0.0005;

        for (LatLng latLng : latLngList) {
            minLat = Math.min(minLat, latLng.latitude);
            maxLat = Math.max(maxLat, latLng.latitude);
            minLng = Math.min(minLng, latLng.longitude);
            maxLng = Math.max(maxLng, latLng.longitude);
        }

        /*
         * Zero boundaries cause map error. So, it is necessary to correct bounds
         */
        if (Math.abs(maxLat - minLat) < 0.001) {
            minLat -= correction;
            maxLat += correction;
        }
        if (Math.abs(maxLng - minLng) < 0.001) {
            minLng -= correction;
            maxLng += correction;
        }

        /*
         * Set bounds of the area the key points on hold path and on trip path depend on
         */
        return new LatLngBounds(new LatLng(minLat, minLng), new LatLng(maxLat, maxLng));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_path);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.path_map);
        mapFragment.getMapAsync(this);

        Intent intent = getIntent();
        /*
         * Retrieve on hold and on trip paths from the intent
         */
        onHoldPath = intent.getStringExtra("on_hold_path");
        onTripPath = intent.getStringExtra("on_trip_path");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        /*
         * Create list of on hold and on trip path points from on hold and on trip paths
         */
        List<LatLng> onHoldPathPoints = PolyUtil.decode(onHoldPath);
        List<LatLng> onTripPathPoints = PolyUtil.decode(onTripPath);

        /*
         * Count points on hold path and on trip path
         */
        final int onHoldPathPointsCount = onHoldPathPoints.size();
        final int onTripPathPointsCount = onTripPathPoints.size();

        /*
         * Path stroke width in pixels from 4 dp
         */
        float widthDp = 4.0F;
        float polyWidthPx = NumberUtils.dpToPx(this, widthDp);

        /*
         * Draw on hold path if there are points on that path
         */
        if (onHoldPathPointsCount > 0) {
            // A line and a start marker need at least two points. A single hold point gets only
            // the last-point marker, and only when there is no trip path.
            if (onHoldPathPointsCount > 1) {
                googleMap.addPolyline(new PolylineOptions()
                        .addAll(onHoldPathPoints)
                        .color(Color.argb(229, 158, 158, 158))
                        .width(polyWidthPx)
                );
                /*
                 * Set a 'start location' point marker
                 */
                googleMap.addMarker(new MarkerOptions()
                        .position(onHoldPathPoints.get(0))
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_start))
                );
            }
            /*
             * If on trip path has no points, set 'last point on hold' marker.
             */
            if (onTripPathPointsCount == 0) {
                googleMap.addMarker(new MarkerOptions()
                        .position(onHoldPathPoints.get(onHoldPathPointsCount - 1))
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_last_on_hold))
                );
            }
        }

        /*
         * If there are points on trip path, draw that path and set starting
         * and final navigation positions by applying corresponding markers
         */
        if (onTripPathPointsCount > 0) {
            /*
             * Set a 'navigation start position' point marker
             */
            googleMap.addMarker(new MarkerOptions()
                    .position(onTripPathPoints.get(0))
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_navigation_start))
            );

            /*
             * If there are more than 1 waypoint, draw on trip path
             * and set 'navigation destination' marker
             */
            if (onTripPathPointsCount > 1) {
                googleMap.addPolyline(new PolylineOptions()
                        .addAll(onTripPathPoints)
                        .color(Color.argb(178, 251, 140, 0))
                        .width(polyWidthPx));
                /*
                 * Set a 'navigation destination' point marker
                 */
                googleMap.addMarker(new MarkerOptions()
                        .position(onTripPathPoints.get(onTripPathPointsCount - 1))
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_destination))
                );
            }
        }

        /*
         * Move the camera point to the area in which the path fits to the view.
         */

        int sWidthPx = getResources().getDisplayMetrics().widthPixels;
        int sHeightPx = getResources().getDisplayMetrics().heightPixels;
        /*
         * Determine view paddings at 20% of screen area dimensions
         */
        int sPaddingPx = (int) (Math.min(sWidthPx, sHeightPx) * 0.20);
        /*
         * Get the bounds of the area the key points on hold and on trip paths depend on
         */
        LatLngBounds keyPointsBounds = boundsOf(onHoldPathPoints, onTripPathPoints);
        /*
         * Update the camera view point to the trip paths area
         */
        if (keyPointsBounds != null) {
            // The explicit width and height let the bounds be applied even before the map view has
            // been laid out. The screen size stands in for the view size.
            googleMap.moveCamera(CameraUpdateFactory
                    .newLatLngBounds(keyPointsBounds, sWidthPx, sHeightPx, sPaddingPx));
        }
    }
}
