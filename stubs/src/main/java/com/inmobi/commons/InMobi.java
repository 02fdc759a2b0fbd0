// Stand-in for the InMobi SDK: its initialisation.
package com.inmobi.commons;

import android.app.Activity;

public final class InMobi {

    public enum LOG_LEVEL {
        NONE, DEBUG, VERBOSE
    }

    private static String sAppId;
    private static LOG_LEVEL sLogLevel = LOG_LEVEL.NONE;

    /**
     * Only stores the id and sets nothing up, unlike the InMobi SDK.
     */
    public static void initialize(Activity activity, String appId) {
        sAppId = appId;
    }

    public static void setLogLevel(LOG_LEVEL logLevel) {
        sLogLevel = logLevel;
    }
}
