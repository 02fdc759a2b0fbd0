// Stand-in for the AdMarvel SDK: its logger.
package com.admarvel.android.util;

import android.util.Log;

public class Logging {

    private static final String TAG = "AdMarvel";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
