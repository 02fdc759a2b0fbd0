/*
 * Forwards activity lifecycle callbacks, session events and screen changes to Quantcast network
 * measurement. Each activity start begins measurement with the API key given to the constructor,
 * and each stop ends it. Between those calls, event descriptions and screen names are both sent to
 * Quantcast as named events. Start and stop call the base class hooks first.
 */
package com.obdaro.android.mln.session.quantcast.analytics;

import android.app.Activity;
import android.util.Log;

import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEvent;
import com.quantcast.measurement.service.QCNetworkMeasurement;

public class QuantcastAnalyticsRecorder extends BaseEventRecorder {
    private static final String TAG = QuantcastAnalyticsRecorder.class.getSimpleName();
    /**
     * The same fixed literal is passed as the network code on every activity start.
     */
    private final String mNetworkCode = "QUANTCAST_NETWORK_CODE";
    private String mApiKey;

    public QuantcastAnalyticsRecorder(String quantcastApiKey) {
        mApiKey = quantcastApiKey;
        Log.d(TAG, "Quantcast is setup.");
    }


    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);

        Log.d(TAG, "onActivityStarted: " + activity.toString());

        QCNetworkMeasurement.activityStart(activity,
            mApiKey,
            mNetworkCode,
            null,
            null,
            null,
            false);
    }


    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);
        Log.d(TAG, "onActivityStopped: " + activity.toString());
        QCNetworkMeasurement.activityStop(null, null);
    }

    public void onEvent(Event event) {
        // Only MLNEvent instances reach Quantcast; any other event type is dropped without
        // logging.
        if (event instanceof MLNEvent) {
            Log.d(TAG, "onEvent: " + event.toString());
            String eventName = ((MLNEvent) event).getEventDescription();
            QCNetworkMeasurement.logEvent(eventName, null, null);
        }
    }

    public void onScreenChange(ReadableSessionInfo sessionInfo, String screenName) {
        Log.d(TAG, "onScreenChange: " + screenName);
        // Screen names go through the same logEvent call as event descriptions, so Quantcast
        // receives both kinds under one event name space.
        QCNetworkMeasurement.logEvent(screenName, null, null);
    }
}
