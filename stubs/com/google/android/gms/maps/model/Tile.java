// Stand-in for Google Maps' Tile (play-services-maps needs Google Play services): one tile image,
// as android-maps-utils' tile providers make it.
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
