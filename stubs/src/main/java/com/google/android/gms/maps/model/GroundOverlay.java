// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.GroundOverlay: one image
// placed on the map; remove takes it off.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final GroundOverlayOptions mOptions;
    private final List<GroundOverlay> mMapOverlays;

    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> mapOverlays) {
        mOptions = options;
        mMapOverlays = mapOverlays;
    }

    public void remove() {
        mMapOverlays.remove(this);
    }
}
