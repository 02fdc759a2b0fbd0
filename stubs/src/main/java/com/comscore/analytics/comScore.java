// Stand-in for the comScore analytics SDK (not served on Maven Central). Nothing is sent over the
// network: it keeps the configuration it was given and counts the starts, so a run can see them.
package com.comscore.analytics;

import android.content.Context;

public class comScore {
    private static Context sAppContext;
    private static String sAppName;
    private static String sCustomerC2;
    private static String sPublisherSecret;
    private static int sStartCount;

    public static synchronized void setAppContext(Context context) {
        sAppContext = context;
    }

    public static synchronized void setAppName(String appName) {
        sAppName = appName;
    }

    public static synchronized void setCustomerC2(String customerC2) {
        sCustomerC2 = customerC2;
    }

    public static synchronized void setPublisherSecret(String publisherSecret) {
        sPublisherSecret = publisherSecret;
    }

    /** Starts (or resumes) measuring; needs the app context, client id and secret set first. */
    public static synchronized void start() {
        if (sAppContext == null || sCustomerC2 == null || sPublisherSecret == null) {
            throw new IllegalStateException("comScore is not configured");
        }
        sStartCount++;
    }

    public static synchronized String getAppName() {
        return sAppName;
    }

    public static synchronized String getCustomerC2() {
        return sCustomerC2;
    }

    public static synchronized int getStartCount() {
        return sStartCount;
    }
}
