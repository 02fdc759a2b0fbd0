/*
 * Reports the running device's Android SDK level from Build.VERSION.SDK_INT.
 */
package com.tordara.analytics;

import android.os.Build;

class API4AndGreaterVersion {
    API4AndGreaterVersion() {
    }

    static int getOSVersion() {
        return Build.VERSION.SDK_INT;
    }
}
