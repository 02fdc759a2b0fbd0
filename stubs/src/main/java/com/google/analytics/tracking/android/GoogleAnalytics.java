// Stand-in for the Google Analytics v2 SDK (not served on Maven Central): one instance per process,
// one Tracker per tracking id, and the app-level opt-out flag.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();
    private boolean mDebug;
    private boolean mAppOptOut;

    public interface AppOptOutCallback {
        void reportAppOptOut(boolean optOut);
    }

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = mTrackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId, this);
            mTrackers.put(trackingId, tracker);
        }
        return tracker;
    }

    public synchronized void setDebug(boolean debug) {
        mDebug = debug;
    }

    public synchronized boolean isDebugEnabled() {
        return mDebug;
    }

    public synchronized void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public synchronized boolean getAppOptOut() {
        return mAppOptOut;
    }

    public void requestAppOptOut(AppOptOutCallback callback) {
        // The callback runs at once on the calling thread with the stored flag, whereas the SDK
        // reports it asynchronously.
        callback.reportAppOptOut(getAppOptOut());
    }
}
