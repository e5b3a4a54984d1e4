// Stand-in for Google Maps' CameraUpdate (a renderer): the target it was made for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng latLng;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng latLng, LatLngBounds bounds, int padding) {
        this.latLng = latLng;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The new centre, or null for an update to bounds. */
    public LatLng getLatLng() {
        return latLng;
    }

    /** The bounds to fit, or null for an update to a centre. */
    public LatLngBounds getBounds() {
        return bounds;
    }

    public int getPadding() {
        return padding;
    }
}
