// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil:
// this machine has the stand-ins of Maps, GCM and ads in place, so the services are reported available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
