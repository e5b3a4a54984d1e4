/*
 * Shows a heat map of the pickup points it receives as one encoded path in the "pickup_locations"
 * extra, and fits the camera to them once the map is ready. A tap on the map looks up the place's
 * locality, area and country. The camera then centres on that place as a whole rather than on the
 * tapped point.
 */
package com.syvabex.driverearnings

import android.content.res.Resources
import android.location.Geocoder
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.TileOverlayOptions

import com.google.maps.android.PolyUtil
import com.google.maps.android.heatmaps.HeatmapTileProvider

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import java.io.IOException
import java.util.Locale

class MapsActivity : AppCompatActivity(), OnMapReadyCallback, GoogleMap.OnMapClickListener {

    /**
     * Null until onMapReady, so every use goes through a safe call.
     */
    private var googleMap: GoogleMap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(map: GoogleMap?) {
        googleMap = map;
        try {
            googleMap?.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style))
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }
        googleMap?.setOnMapClickListener(this)
        drawPickupLocations()
    }

    private fun drawPickupLocations() {
        val latLngs = PolyUtil.decode(getIntent().getStringExtra("pickup_locations"))
        // HeatmapTileProvider needs at least one point, so an empty path draws nothing and leaves
        // the camera where it is.
        if (latLngs != null && !latLngs.isEmpty()) {
            val provider = HeatmapTileProvider.Builder().data(latLngs).build()
            googleMap?.addTileOverlay(TileOverlayOptions().tileProvider(provider))
            fitCameraToBounds(latLngs)
        }
    }

    private fun computeBounds(latLngs: List<LatLng>): LatLngBounds? {
        if (latLngs.isEmpty()) return null
        // Each bound starts at the opposite limit so that the first point sets all four.
        var minLat = 90.0
        var maxLat = -90.0
        var minLng = 180.0
        var maxLng = -180.0
        for (latLng in latLngs) {
            minLat = Math.min(minLat, latLng.latitude)
            maxLat = Math.max(maxLat, latLng.latitude)
            minLng = Math.min(minLng, latLng.longitude)
            maxLng = Math.max(maxLng, latLng.longitude)
        }
        return LatLngBounds(LatLng(minLat, minLng), LatLng(maxLat, maxLng))
    }

    private fun fitCameraToBounds(latLngs: List<LatLng>) {
        val dm = resources.displayMetrics
        val width = dm.widthPixels
        val height = dm.heightPixels
        // The padding on each side is a tenth of the screen width: 1080 pixels wide gives 108. The
        // screen size, not the map view's, is passed as the area to fit.
        val padding = (width * 0.1).toInt()
        val bounds = computeBounds(latLngs)
        if (bounds != null) {
            googleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding))
        }
    }

    override fun onMapClick(latLng: LatLng) {
        // Both geocoder calls may wait on the network, so they run off the main thread.
        doAsync {
            try {
                val coder = Geocoder(this@MapsActivity, Locale.ENGLISH);
                val addresses = coder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addresses != null && addresses.size > 0) {
                    val city = addresses.get(0).getLocality();
                    val sublocality = addresses.get(0).getSubLocality();
                    val state = addresses.get(0).getAdminArea();
                    val country = addresses.get(0).getCountryCode();
                    // The name is the locality, or the sublocality when there is no locality, then
                    // ", " and the area, then ", " and the country code, as in "Springfield, IL,
                    // US".
                    var address = "";
                    if (city != null)
                        address += city;
                    else if (sublocality != null)
                        address += sublocality;
                    if (state != null)
                        address += ", " + state;
                    if (country != null)
                        address += ", " + country;
                    // The built name is geocoded forward, so the camera moves to the point the
                    // geocoder gives for the whole place, not to the tap.
                    val locations = coder.getFromLocationName(address, 1);
                    if (locations != null && locations.size > 0) {
                        val location = locations.get(0);
                        if (location.hasLatitude() && location.hasLongitude()) {
                            val cameraPosition = LatLng(location.getLatitude(), location.getLongitude());
                            // Map calls must run on the main thread, so only the camera move goes
                            // back to it.
                            uiThread { googleMap?.animateCamera(CameraUpdateFactory.newLatLng(cameraPosition)) }
                        }
                    }
                }
            } catch (e: IOException) {
                // A failed geocoding lookup only prints the error, and the camera stays put.
                e.printStackTrace()
            }
        }
    }

    companion object {
        private val TAG = MapsActivity::class.java.name
    }
}
