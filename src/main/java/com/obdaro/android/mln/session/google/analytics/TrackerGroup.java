/*
 * Holds the tracker configs read by Gson and, after setupTrackers, the live Google Analytics
 * trackers built from them, sending each event or view to every tracker. setupTrackers replaces
 * mGATrackers with a new immutable list, and the methods that read it lock on the list object
 * current at entry. EMPTY_GROUP reports empty and turns tracking and setup into no-ops; it stands
 * in when no config could be parsed.
 */
package com.obdaro.android.mln.session.google.analytics;

import android.util.Log;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.gson.annotations.SerializedName;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class TrackerGroup {
    private static final String TAG = TrackerGroup.class.getSimpleName();
    /**
     * close is not overridden here, but it only loops over the empty tracker list.
     */
    static TrackerGroup EMPTY_GROUP = new TrackerGroup() {
        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public void setApp(String appName, String appVersion) {
        }

        @Override
        public void setupTrackers(GoogleAnalytics googleAnalytics, String appName, String appVersion, boolean newSession) {
        }

        @Override
        public void trackEvent(String category, String action, String label, Long value) {
        }

        @Override
        public void trackView(String screenName) {
        }

    };
    /**
     * Starts as an empty list, so isEmpty is true until setupTrackers builds trackers.
     */
    private List<Tracker> mGATrackers = Collections.emptyList();
    @SerializedName("trackers")
    private List<TrackerConfig> mConfigs = Collections.emptyList();


    /* transient bits */
    private transient WeakReference<GoogleAnalytics> mGAnalytics = new WeakReference<GoogleAnalytics>(null);

    public void close() {
        synchronized(mGATrackers) {
            for (Tracker t : mGATrackers) {
                t.close();
            }
        }
    }

    public List<TrackerConfig> getTrackers() {
        return mConfigs;
    }

    public boolean isEmpty() {
        synchronized (mGATrackers) {
            return mGATrackers.isEmpty();
        }
    }

    public void setApp(String appName, String appVersion) {
        synchronized (mGATrackers) {
            for (Tracker tracker : mGATrackers) {
                tracker.setAppName(appName);
                tracker.setAppVersion(appVersion);
            }
        }
    }

    public void setTrackers(List<TrackerConfig> trackers) {
        // Guava's copyOf takes an immutable copy and throws on a null list or on null elements.
        mConfigs = ImmutableList.copyOf(trackers);
    }

    public void setupTrackers(GoogleAnalytics googleAnalytics, String appName, String appVersion, boolean newSession) {
        Log.d(TAG, "Setup Trackers Called!");
        // A null instance fails here with NullPointerException, before the lock is taken or any
        // tracker changes.
        Preconditions.checkNotNull(googleAnalytics);
        synchronized (mGATrackers) {
            final GoogleAnalytics mOldGA = mGAnalytics.get();
            // The weak reference is replaced only when a different instance arrives, or when the
            // earlier one is gone.
            if (!googleAnalytics.equals(mOldGA)) {
                mGAnalytics = new WeakReference<GoogleAnalytics>(googleAnalytics);
            }
            ImmutableList.Builder<Tracker> trackersBuilder = ImmutableList.builder();
            // Two configs give two trackers, each with its own sample rate; with no configs the
            // list built is empty, so isEmpty stays true and nothing is sent.
            for (TrackerConfig tracker : mConfigs) {
                final Tracker t = googleAnalytics.getTracker(tracker.getTrackerId());
                // True only when called from startSession; attach leaves session state alone.
                if (newSession) {
                    // restore or start session on the google-analytics site
                    t.setStartSession(true);
                    Log.d(TAG, "[Re]Starting new session on tracker " + tracker.getTrackerId() + " for " + appName + "/" + appVersion);
                } else {
                    Log.d(TAG, "Restoring tracker " + tracker.getTrackerId() + " for " + appName + "/" + appVersion);
                }
                t.setSampleRate(tracker.getSamplingRate());
                t.setAppName(appName);
                t.setAppVersion(appVersion);
                trackersBuilder.add(t);
            }
            // Replaced as a whole, so the group holds only the trackers from the latest setup.
            mGATrackers = trackersBuilder.build();
        }
    }

    public void trackEvent(String eCat, String eAction, String eLabel, Long eValue) {
        synchronized (mGATrackers) {
            for (Tracker tracker : mGATrackers) {
                tracker.sendEvent(eCat, eAction, eLabel, eValue);
            }
        }
    }

    public void trackView(String screenName) {
        synchronized (mGATrackers) {
            for (Tracker tracker : mGATrackers) {
                tracker.sendView(screenName);
            }
        }
    }

}
