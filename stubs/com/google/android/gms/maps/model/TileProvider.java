// Stand-in for Google Maps' TileProvider (play-services-maps needs Google Play services), as
// android-maps-utils' HeatmapTileProvider implements it.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Returned when a tile has nothing to draw. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
