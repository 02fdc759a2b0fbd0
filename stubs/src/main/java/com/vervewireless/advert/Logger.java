// Stand-in for the rest of the Verve ad SDK (com.vervewireless.advert): its logger.
package com.vervewireless.advert;

import android.util.Log;

class Logger {

    private static final String TAG = "VerveAd";

    static void logDebug(String message) {
        Log.d(TAG, message);
    }

    static void logDebug(String message, Throwable throwable) {
        Log.d(TAG, message, throwable);
    }

    static void logWarning(String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
    }
}
