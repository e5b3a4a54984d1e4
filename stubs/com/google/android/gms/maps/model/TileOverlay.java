// Stand-in for Google Maps' TileOverlay (a renderer): an overlay kept in its map's list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final TileOverlayOptions options;
    private final List<TileOverlay> map;

    /** Made by GoogleMap.addTileOverlay, which adds it to the map's list. */
    public TileOverlay(TileOverlayOptions options, List<TileOverlay> map) {
        this.options = options;
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }

    /** The provider of its tiles, for tests. */
    public TileProvider getTileProvider() {
        return options.getTileProvider();
    }
}
