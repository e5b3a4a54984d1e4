// Stand-in for Google Maps' Marker (a renderer): a marker kept in its map's list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> map;
    private float alpha = 1.0f;
    private Object tag;

    /** Made by GoogleMap.addMarker, which adds it to the map's list. */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.options = options;
        this.map = map;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void remove() {
        map.remove(this);
    }

    /** The options it was added with (icon, anchor), for tests. */
    public MarkerOptions getOptions() {
        return options;
    }
}
