// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.TileOverlay: one tile layer
// on the map; remove takes it off.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final TileProvider mTileProvider;
    private final List<TileOverlay> mMapOverlays;

    public TileOverlay(TileProvider tileProvider, List<TileOverlay> mapOverlays) {
        mTileProvider = tileProvider;
        mMapOverlays = mapOverlays;
    }

    public void remove() {
        mMapOverlays.remove(this);
    }
}
