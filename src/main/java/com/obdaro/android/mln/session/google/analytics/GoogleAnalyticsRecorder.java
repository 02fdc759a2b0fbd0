/*
 * Forwards session events to a group of Google Analytics trackers whose ids and sampling rates
 * come from a JSON blob that Gson parses in the constructor. attach and startSession both go
 * through setup, which creates the GoogleAnalytics instance once and then rebuilds the trackers;
 * only startSession marks the start of a new session. Recordable events and screen changes are
 * sent only once the group holds trackers, and endSession closes them. Two static helpers work
 * apart from any instance: one installs a crash reporter on its own tracker, and the other changes
 * the app-wide opt-out and shows a toast with the result.
 */
package com.obdaro.android.mln.session.google.analytics;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.RecordableEvent;
import com.google.analytics.tracking.android.ExceptionParser;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.common.base.Optional;
import com.google.gson.Gson;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class GoogleAnalyticsRecorder extends BaseEventRecorder {

    private static final String TAG = GoogleAnalyticsRecorder.class.getSimpleName();
    private static final boolean DEBUG = false;
    private TrackerGroup mTrackerGroup;
    private GoogleAnalytics mGAInstance;

    public GoogleAnalyticsRecorder(String jsonBlob) {
        final Gson gson = new Gson();
        mTrackerGroup = gson.fromJson(jsonBlob, TrackerGroup.class);
        // Gson returns null for null input, for example; the shared EMPTY_GROUP then stands in, so
        // later calls never see a null group.
        if (mTrackerGroup == null) {
            Log.d(TAG, "Did not find any Google Analytics trackers.");
            mTrackerGroup = TrackerGroup.EMPTY_GROUP;
        }
    }

    @Override
    public void attach(Context applicationContext, String appName, String appVersion) {
        setup(applicationContext, appName, appVersion, false);
    }

    @Override
    public void endSession(Context applicationContext, ReadableSessionInfo info) {
        mTrackerGroup.close();
    }

    @Override
    public void onEvent(Event event) {
        // Only a RecordableEvent carries a category, action, label and value; other event types
        // are ignored.
        if (event instanceof RecordableEvent) {
            RecordableEvent rEvent = (RecordableEvent) event;
            final String eCat = rEvent.getEventCategory();
            final String eAction = rEvent.getEventAction();
            final String eLabel = rEvent.getEventLabel();
            final Optional<Long> eValue = rEvent.getEventValue();
            // Until setup has built trackers the group reports empty, so events are dropped, not
            // queued.
            if (!mTrackerGroup.isEmpty()) {
                // An absent value is sent as null, e.g. Optional.absent() becomes null while
                // Optional.of(5L) becomes 5.
                mTrackerGroup.trackEvent(eCat, eAction, eLabel, eValue.isPresent() ? eValue.get() : null);
            }
        }
    }

    @Override
    public void onScreenChange(ReadableSessionInfo info, String screenName) {
        if (!mTrackerGroup.isEmpty()) {
            mTrackerGroup.trackView(screenName);
        }
    }

    private void setup(Context applicationContext, String appName, String appVersion, boolean startNewSession) {
        final Context appContext = applicationContext.getApplicationContext();
        // The instance is fetched and the dispatch period (60 seconds) is set on the first setup
        // only; later calls reuse them.
        if (mGAInstance == null) {
            mGAInstance = GoogleAnalytics.getInstance(appContext);
            GAServiceManager.getInstance().setDispatchPeriod(60);
        }

        // Runs on every attach and startSession, so the tracker list is rebuilt each time with the
        // current app name and version.
        mTrackerGroup.setupTrackers(mGAInstance, appName, appVersion, startNewSession);
    }

    @Override
    public void startSession(Context applicationContext, String appName, String appVersion, ReadableSessionInfo info) {
        setup(applicationContext, appName, appVersion, true);
    }

    /**
     * Works independently of any recorder instance: it turns on library debug logging, dispatches
     * pending hits, sends an "Application"/"Start" event with value 0 on the given tracker, and
     * then makes a crash reporter the default handler.
     */
    public static void installExceptionHandler(Context applicationContext, String appName, String appVersion, String trackerId) {
        final Context appContext = applicationContext.getApplicationContext();
        final GoogleAnalytics instance = GoogleAnalytics.getInstance(appContext);
        instance.setDebug(true);

        GAServiceManager.getInstance().dispatch();
        final Tracker tracker = instance.getTracker(trackerId);
        Log.d(TAG, "Starting session on tracker " + trackerId + " for exceptions/crashes");
        tracker.setAppName(appName);
        tracker.setAppVersion(appVersion);

        tracker.sendEvent("Application", "Start", appName, 0L);

        // The previous default handler is handed to the reporter, which passes each uncaught
        // exception on to it after reporting, so earlier crash handling still runs.
        final ExceptionReporter handler = new ExceptionReporter(tracker, GAServiceManager.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        handler.setExceptionParser(new MLNExceptionParser());
        Thread.setDefaultUncaughtExceptionHandler(handler);

    }

    public static void setAppOptOut(final Context context, boolean newOptOut, final String optInMsg, final String optOutMsg) {
        final GoogleAnalytics instance = GoogleAnalytics.getInstance(context);
        instance.setAppOptOut(newOptOut);
        // The toast text follows the state the callback reports, not the newOptOut value that was
        // requested.
        instance.requestAppOptOut(new GoogleAnalytics.AppOptOutCallback() {

            @Override
            public void reportAppOptOut(boolean isAppOptedOut) {
                final String s = isAppOptedOut ? optOutMsg : optInMsg;
                final Toast alert = Toast.makeText(context, s, Toast.LENGTH_SHORT);

                alert.show();
            }
        });
    }

    /**
     * Replaces the reporter's default crash description with the thread name plus the full stack
     * trace produced by ExceptionUtils.
     */
    private static class MLNExceptionParser implements ExceptionParser {
        @Override
        public String getDescription(String thread, Throwable throwable) {
            return "Thread: " + thread + ", Exception: " + ExceptionUtils.getStackTrace(throwable);
        }
    }

}
