// Stand-in for the Quantcast measurement SDK (not served on Maven Central). Nothing is sent over the
// network: it keeps the session it was started with and the logged events, so a run can see them.
package com.quantcast.measurement.service;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class QCNetworkMeasurement {
    private static final List<String> sEvents = new ArrayList<String>();
    private static String sApiKey;
    private static String sNetworkCode;
    private static int sActiveActivities;

    public static synchronized void activityStart(Activity activity, String apiKey, String networkCode,
                                                  String userIdentifier, String[] appLabels,
                                                  String[] networkLabels, boolean deviceIsKidDirected) {
        sApiKey = apiKey;
        sNetworkCode = networkCode;
        sActiveActivities++;
    }

    public static synchronized void activityStop(String[] appLabels, String[] networkLabels) {
        if (sActiveActivities > 0) {
            sActiveActivities--;
        }
    }

    public static synchronized void logEvent(String name, String[] appLabels, String[] networkLabels) {
        sEvents.add(name);
    }

    public static synchronized List<String> getLoggedEvents() {
        return new ArrayList<String>(sEvents);
    }

    public static synchronized int getActiveActivities() {
        return sActiveActivities;
    }
}
