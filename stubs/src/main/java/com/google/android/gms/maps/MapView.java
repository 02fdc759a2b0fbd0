// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.MapView: a plain view holding one
// GoogleMap (camera, overlays, tile providers); it renders nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap mMap;

    public MapView(Context context) {
        super(context);
        mMap = new GoogleMap(this);
    }

    public GoogleMap getMap() {
        return mMap;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }
}
