/*
 * Maps the trips of one period, the one in the intent's data, with one labelled dot per trip.
 * onMapReady stores the period URI and only then starts the loader, because onCreateLoader needs
 * it. onLoadFinished turns each trip row into a dot whose tag holds its two encoded paths. Tapping
 * a dot, or stepping with the previous and next buttons, dims the other dots and draws that trip's
 * on-hold and on-trip paths with start and end markers. Tapping the map clears them and fits all
 * dots again.
 */
package com.syvabex.driverearnings

import android.content.ContentUris
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

import com.google.maps.android.PolyUtil

import com.syvabex.driverearnings.data.Contract.TripEntry

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class PeriodMapActivity : AppCompatActivity(),
    OnMapReadyCallback,
    GoogleMap.OnMapClickListener,
    GoogleMap.OnMarkerClickListener,
    LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set only in onMapReady; a start without intent data never sets it and never starts the
     * loader.
     */
    private lateinit var mCurrentPeriodUri: Uri
    private var googleMap: GoogleMap? = null
    /**
     * These fields hold the route objects drawn last, so clearMapObjects can take them off before
     * the next route.
     */
    private var ontripPolyline: Polyline? = null
    private var onholdPolyline: Polyline? = null
    private var ontripStartMarker: Marker? = null
    private var ontripEndMarker: Marker? = null
    private var onholdStartMarker: Marker? = null
    private var onholdEndMarker: Marker? = null
    /**
     * The dot currently highlighted, or null; the navigation buttons step from it.
     */
    private var selectedMarker: Marker? = null
    /**
     * Dots in cursor order, minus rows without any path; the buttons cycle through this order.
     */
    private val tripMarkers = ArrayList<Marker>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_period_map)
        val mapFragment = supportFragmentManager.findFragmentById(R.id.period_map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(map: GoogleMap?) {
        googleMap = map
        try {
            googleMap?.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style))
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }

        // Without data nothing else runs: no listeners, no buttons and no loader.
        val uri = getIntent().data ?: return
        mCurrentPeriodUri = uri

        googleMap?.setOnMarkerClickListener(this)
        googleMap?.setOnMapClickListener(this)

        setupNavigationButtons()
        LoaderManager.getInstance(this).initLoader(TOTAL_LOADER, null, this)
    }

    /** Fits the given points in view, padded by a fifth of the smaller screen side. */
    private fun fitCamera(points: List<LatLng>, animated: Boolean) {
        val dm = resources.displayMetrics
        val w = dm.widthPixels
        val h = dm.heightPixels
        val padding = (min(w, h) * 0.20).toInt()   // 20 % padding
        val bounds = computeBoundsPadded(points) ?: return
        if (animated) {
            googleMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, w, h, padding))
        } else {
            googleMap?.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, w, h, padding))
        }
    }

    private fun computeBoundsPadded(points: List<LatLng>): LatLngBounds? {
        if (points.isEmpty()) return null
        var minLat = 90.0; var maxLat = -90.0
        var minLng = 180.0; var maxLng = -180.0
        for (p in points) {
            minLat = min(minLat, p.latitude); maxLat = max(maxLat, p.latitude)
            minLng = min(minLng, p.longitude); maxLng = max(maxLng, p.longitude)
        }
        // Guarantee a minimum span around the points.
        val minSpan = 0.001
        // A single point at latitude 10 becomes 9.9995 to 10.0005, giving the camera a box at
        // least 0.001 degrees wide instead of one of zero size.
        if (abs(maxLat - minLat) < minSpan) { minLat -= minSpan / 2; maxLat += minSpan / 2 }
        if (abs(maxLng - minLng) < minSpan) { minLng -= minSpan / 2; maxLng += minSpan / 2 }
        return LatLngBounds(LatLng(minLat, minLng), LatLng(maxLat, maxLng))
    }

    private fun fitCameraToMarkers(markers: List<Marker>) {
        if (markers.isEmpty()) return
        fitCamera(markers.map { it.position }, animated = true)
    }

    private fun clearMapObjects() {
        ontripPolyline?.remove()
        onholdPolyline?.remove()
        ontripStartMarker?.remove()
        ontripEndMarker?.remove()
        onholdStartMarker?.remove()
        onholdEndMarker?.remove()
    }

    override fun onMapClick(latLng: LatLng?) {
        // Only the route objects go; the dots stay and return to full opacity.
        clearMapObjects()
        resetMarkerAlpha()
        // Re-fit all dots after deselecting.
        fitCameraToMarkers(tripMarkers)
    }

    /**
     * Only dots carry a Pair tag. Start and end markers have none, so they return false and get
     * the map's default click handling. Returning true for a dot stops the default info window and
     * camera move.
     */
    override fun onMarkerClick(marker: Marker?): Boolean =
        when (val data = marker?.tag) {
            is Pair<*, *> -> {
                // The tag holds the on-hold path first and the on-trip path second, as
                // onLoadFinished builds it.
                val (onhold, ontrip) = data as Pair<String, String>
                clearMapObjects()
                highlightMarker(marker)
                drawTripRoute(ontrip, onhold)
                true
            }
            else -> false
        }

    private fun highlightMarker(marker: Marker?) {
        // The other dots drop to 0.32 alpha, so the chosen one stands out.
        tripMarkers.forEach { it.setAlpha(if (it == marker) 1.0f else 0.32f) }
        selectedMarker = marker
    }

    private fun resetMarkerAlpha() {
        tripMarkers.forEach { it.setAlpha(1.0f) }
        selectedMarker = null
    }

    private fun dpToPixels(dp: Float): Float {
        // densityDpi is divided by the 160 dpi baseline: 4 dp at 480 dpi gives 12 pixels.
        val scale = resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
        return dp * scale
    }

    private fun drawTripRoute(ontrip: String, onhold: String) {
        val onholdPoints = PolyUtil.decode(onhold)
        val ontripPoints = PolyUtil.decode(ontrip)
        val onholdSize = onholdPoints.size
        val ontripSize = ontripPoints.size

        val strokeWidth = dpToPixels(4f)

        // A line needs two points, so a one-point on-hold path gets no line and no on-hold
        // markers.
        if (onholdSize > 1) {
            onholdPolyline = googleMap?.addPolyline(
                PolylineOptions()
                    .addAll(onholdPoints)
                    .color(Color.argb(229, 158, 158, 158))
                    .width(strokeWidth)
            )
            onholdStartMarker = googleMap?.addMarker(
                MarkerOptions()
                    .position(onholdPoints[0])
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_start))
            )
            // The on-hold end marker is drawn only when the on-trip path is empty; otherwise the
            // on-trip start marker is placed at that path's first point.
            if (ontripSize == 0) {
                onholdEndMarker = googleMap?.addMarker(
                    MarkerOptions()
                        .position(onholdPoints[onholdSize - 1])
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_last_on_hold))
                )
            }
        }

        // A single on-trip point gets only its start marker; the line and the destination marker
        // need at least two.
        if (ontripSize > 0) {
            ontripStartMarker = googleMap?.addMarker(
                MarkerOptions()
                    .position(ontripPoints[0])
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_navigation_start))
            )
            if (ontripSize > 1) {
                ontripPolyline = googleMap?.addPolyline(
                    PolylineOptions()
                        .addAll(ontripPoints)
                        .color(Color.argb(178, 251, 140, 0))
                        .width(strokeWidth)
                )
                ontripEndMarker = googleMap?.addMarker(
                    MarkerOptions()
                        .position(ontripPoints[ontripSize - 1])
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_destination))
                )
            }
        }

        // Frame the selected trip with the same padding as the overview.
        val allPoints = ArrayList<LatLng>(onholdSize + ontripSize).apply {
            addAll(onholdPoints); addAll(ontripPoints)
        }
        // With no points at all, computeBoundsPadded returns null and the camera stays.
        fitCamera(allPoints, animated = true)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // The column names are literals, and onLoadFinished looks them up by the same names.
        val projection = arrayOf(
            "trip_mode",
            "trip_number",
            "trip_on_hold_path",
            "trip_path"
        )
        // The period id is the last segment of the intent's URI and selects that period's trips.
        val selArgs = arrayOf(ContentUris.parseId(mCurrentPeriodUri).toString())
        return when (id) {
            TOTAL_LOADER -> {
                val select = "period_id = ?"
                CursorLoader(
                    this,
                    TripEntry.tripUri,
                    projection,
                    select,
                    selArgs,
                    null
                )
            }
            else -> {
                CursorLoader(this)
            }
        }
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        // A result from any other loader, or a null cursor, changes nothing.
        if (loader.id != TOTAL_LOADER || cursor == null) return

        val itemCount = cursor.count
        // The list is rebuilt in cursor order, and that order drives the next/previous buttons.
        // The old dots leave the map, and no dot of theirs stays selected.
        tripMarkers.forEach { it.remove() }
        tripMarkers.clear()
        selectedMarker = null

        var marker: Marker?
        val tripPoints = ArrayList<LatLng>(itemCount)
        val modeIndex = cursor.getColumnIndex("trip_mode")
        val numberIndex = cursor.getColumnIndex("trip_number")
        val onholdIndex = cursor.getColumnIndex("trip_on_hold_path")
        val ontripIndex = cursor.getColumnIndex("trip_path")
        // A cursor delivered again, as after a rotation, is already past its last row.
        cursor.moveToPosition(-1)
        while (cursor.moveToNext()) {
            val tripMode = cursor.getInt(modeIndex)
            val onholdPath: String? = cursor.getString(onholdIndex)
            val ontripPath: String? = cursor.getString(ontripIndex)
            val latLng: LatLng

            // The dot sits at the start of the on-trip path, or else at the end of the on-hold
            // path. A row with neither gets no dot and is skipped by the buttons.
            if (ontripPath != null && ontripPath.isNotEmpty()) {
                latLng = PolyUtil.decode(ontripPath).first()
            } else if (onholdPath != null && onholdPath.isNotEmpty()) {
                latLng = PolyUtil.decode(onholdPath).last()
            } else continue

            tripPoints.add(latLng)

            // Every icon is drawn from one shared label in the layout, so its text is cleared
            // first and only mode 0 shows the trip number.
            findViewById<TextView>(R.id.trip_marker_label).setText("")
            when (tripMode) {
                0 -> {
                    findViewById<TextView>(R.id.trip_marker_label).text =
                        cursor.getInt(numberIndex).toString()
                    findViewById<TextView>(R.id.trip_marker_label).background =
                        ContextCompat.getDrawable(this, R.drawable.bg_trip_marker_completed)
                }
                1 -> findViewById<TextView>(R.id.trip_marker_label).background =
                    ContextCompat.getDrawable(this, R.drawable.bg_trip_marker_to_home)
                2 -> findViewById<TextView>(R.id.trip_marker_label).background =
                    ContextCompat.getDrawable(this, R.drawable.bg_trip_marker_canceled)
                3 -> findViewById<TextView>(R.id.trip_marker_label).background =
                    ContextCompat.getDrawable(this, R.drawable.bg_trip_marker_pause)
            }
            // The label is captured at its laid-out size, which must be non-zero because
            // Bitmap.createBitmap rejects zero dimensions.
            val bitmap = Bitmap.createBitmap(
                findViewById<TextView>(R.id.trip_marker_label).width,
                findViewById<TextView>(R.id.trip_marker_label).height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            findViewById<TextView>(R.id.trip_marker_label).draw(canvas)
            marker = googleMap?.addMarker(
                MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
            )
            // This tag is what onMarkerClick destructures when a dot is tapped. A missing path is
            // stored as an empty one.
            marker?.setTag(Pair(onholdPath ?: "", ontripPath ?: ""))
            // A dot the map did not add stays out of the list the buttons use.
            if (marker != null) tripMarkers.add(marker)
        }

        // Zoom to fit all trip dots with padding.
        fitCamera(tripPoints, animated = false)
    }

    /**
     * No cursor is kept, so there is nothing to release.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {}

    private fun setupNavigationButtons() {
        findViewById<ImageView>(R.id.previous_trip_button)
            .setOnClickListener { view -> navigatePrevious(view) }
        findViewById<ImageView>(R.id.next_trip_button)
            .setOnClickListener { view -> navigateNext(view) }

        // Returns false so the touch still reaches the click listener. The overlay colour marks
        // the press until the finger lifts or the gesture is cancelled.
        val touchListener = View.OnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> view.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.yellow_overlay)
                )
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.black_overlay2)
                )
            }
            false
        }
        findViewById<ImageView>(R.id.previous_trip_button).setOnTouchListener(touchListener)
        findViewById<ImageView>(R.id.next_trip_button).setOnTouchListener(touchListener)
    }

    private fun navigatePrevious(view: View) {
        if (tripMarkers.isEmpty()) return
        val markerToSelect: Marker
        // With nothing selected, previous starts at the last dot.
        if (selectedMarker == null)
            markerToSelect = tripMarkers.last()
        else {
            var index = tripMarkers.indexOf(selectedMarker as Marker)
            // From the first dot it wraps to the last: with 3 dots, index 0 becomes 3 and selects
            // index 2.
            if (index == 0) index = tripMarkers.size
            markerToSelect = tripMarkers[index - 1]
        }
        // Selecting goes through onMarkerClick, so the route and the highlight are drawn just as
        // for a tap.
        onMarkerClick(markerToSelect)
    }

    private fun navigateNext(view: View) {
        if (tripMarkers.isEmpty()) return
        val markerToSelect: Marker
        // With nothing selected, next starts at the first dot.
        if (selectedMarker == null)
            markerToSelect = tripMarkers.first()
        else {
            val selectedIndex = tripMarkers.indexOf(selectedMarker as Marker)
            // The modulo wraps from the last dot to the first: index 2 of 3 becomes 0.
            markerToSelect = tripMarkers[(selectedIndex + 1) % tripMarkers.size]
        }
        onMarkerClick(markerToSelect)
    }

    companion object {
        private const val TOTAL_LOADER = 1
    }
}
