// Stand-in for Adobe's ADMS AppMeasurement SDK (Omniture; not served on Maven Central). Nothing is sent
// over the network: the tracked calls are kept (as text) so a run can see them.
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ADMS_Measurement {
    private static ADMS_Measurement sInstance;

    private final List<String> mCalls = new ArrayList<String>();
    private String mReportSuiteIds;
    private String mTrackingServer;

    private ADMS_Measurement() {
    }

    public static synchronized ADMS_Measurement sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ADMS_Measurement();
        }
        return sInstance;
    }

    public synchronized void configureMeasurement(String reportSuiteIds, String trackingServer) {
        mReportSuiteIds = reportSuiteIds;
        mTrackingServer = trackingServer;
    }

    public synchronized void setLifecycleSessionTimeout(int seconds) {
        mCalls.add("setLifecycleSessionTimeout " + seconds);
    }

    public synchronized void startActivity(Activity activity) {
        mCalls.add("startActivity " + activity.getClass().getSimpleName());
    }

    public synchronized void stopActivity() {
        mCalls.add("stopActivity");
    }

    public synchronized void setAppState(String appState) {
        mCalls.add("setAppState " + appState);
    }

    public synchronized void trackAppState(String appState) {
        mCalls.add("trackAppState " + appState);
    }

    public synchronized void trackEvents(String events, Hashtable<String, Object> contextData) {
        mCalls.add("trackEvents " + events + " " + contextData);
    }

    /** The tracked calls, oldest first, each tagged with the report suite it would go to. */
    public synchronized List<String> getCalls() {
        List<String> result = new ArrayList<String>();
        for (String call : mCalls) {
            result.add(mReportSuiteIds + "@" + mTrackingServer + ": " + call);
        }
        return result;
    }
}
