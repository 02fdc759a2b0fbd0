// Stand-in for the Google Analytics v2 SDK (not served on Maven Central): a tracker for one property id.
// Hits are not sent anywhere; each one is kept (as "event ..." / "view ..." / "exception ...") so a run can see it.
// While the app has opted out, hits are dropped, as the SDK does.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
    private final String mTrackingId;
    private final GoogleAnalytics mAnalytics;
    private final List<String> mHits = new ArrayList<String>();
    private String mAppName;
    private String mAppVersion;
    private double mSampleRate = 100d;
    private boolean mStartSession;
    private boolean mClosed;

    Tracker(String trackingId, GoogleAnalytics analytics) {
        mTrackingId = trackingId;
        mAnalytics = analytics;
    }

    public String getTrackingId() {
        return mTrackingId;
    }

    public synchronized void setAppName(String appName) {
        mAppName = appName;
    }

    public synchronized void setAppVersion(String appVersion) {
        mAppVersion = appVersion;
    }

    public synchronized void setSampleRate(double sampleRate) {
        mSampleRate = sampleRate;
    }

    public synchronized void setStartSession(boolean startSession) {
        mStartSession = startSession;
    }

    public void sendEvent(String category, String action, String label, Long value) {
        hit("event " + category + "/" + action + "/" + label + "/" + value);
    }

    public void sendView(String screenName) {
        hit("view " + screenName);
    }

    public void sendException(String description, boolean fatal) {
        hit("exception " + (fatal ? "fatal " : "") + description);
    }

    public synchronized void close() {
        mClosed = true;
    }

    /** The hits this tracker was given, oldest first. */
    public synchronized List<String> getHits() {
        return new ArrayList<String>(mHits);
    }

    private synchronized void hit(String hit) {
        if (mClosed || mAnalytics.getAppOptOut()) {
            return;
        }
        mHits.add((mStartSession ? "start " : "") + hit + " [" + mAppName + " " + mAppVersion + "]");
        mStartSession = false;
    }
}
