// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.MapsInitializer: nothing to set up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * Empty here; the Maps one readies its classes, such as the factories, for use.
     */
    public static void initialize(Context context) {
    }
}
