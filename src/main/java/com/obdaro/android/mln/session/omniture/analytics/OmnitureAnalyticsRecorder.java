/*
 * Reports to Adobe's ADMS_Measurement library, configured with the report suite id and server
 * given to the constructor. attach and startSession both call setup, which fetches and configures
 * the shared measurement instance only if both strings are non-empty and no instance is held yet.
 * Activity pause and resume, MLNEvents and screen changes are forwarded only while an instance is
 * held; endSession drops it, and the next attach or startSession configures it again.
 */
package com.obdaro.android.mln.session.omniture.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEvent;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Hashtable;

public class OmnitureAnalyticsRecorder extends BaseEventRecorder {
    private static final String TAG = OmnitureAnalyticsRecorder.class.getSimpleName();
    private String mRsId;
    private String mServer;
    private boolean valid = false;
    private ADMS_Measurement mOmniMeasure;

    public OmnitureAnalyticsRecorder(String rsId, String server) {
        // A null id or server throws at once; empty strings pass here but make valid false.
        mRsId = Preconditions.checkNotNull(rsId);
        mServer = Preconditions.checkNotNull(server);
        // When valid is false, setup never creates the instance, so every callback does nothing.
        valid = !Strings.isNullOrEmpty(mRsId) && !Strings.isNullOrEmpty(mServer);
    }

    @Override
    public void attach(Context applicationContext, String appName, String appVersion) {
        setup(applicationContext, false);
    }

    @Override
    public void endSession(Context applicationContext, ReadableSessionInfo info) {
        // Only the reference is cleared, so forwarding stops until the next setup.
        mOmniMeasure = null;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The base behaviour runs first, and the pause is then passed to the library while an
        // instance is held.
        super.onActivityPaused(activity);
        if (mOmniMeasure != null) {
            mOmniMeasure.stopActivity();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        if (mOmniMeasure != null) {
            mOmniMeasure.startActivity(activity);
        }
    }

    @Override
    public void onEvent(Event event) {
        if (event instanceof MLNEvent && mOmniMeasure != null) {
            final Hashtable<String, Object> contextData = new Hashtable<String, Object>();
            // Each MLNEvent is reported as "event1", with its description under the
            // "a.AppResourcePath" context key.
            contextData.put("a.AppResourcePath", ((MLNEvent) event).getEventDescription());
            mOmniMeasure.trackEvents("event1", contextData);
        }
    }

    @Override
    public void onScreenChange(ReadableSessionInfo info, String screenName) {
        if (mOmniMeasure != null) {
            // Sets the app state and then tracks it under the same screen name.
            mOmniMeasure.setAppState(screenName);
            mOmniMeasure.trackAppState(screenName);
        }
    }

    private void setup(Context applicationContext, boolean startFresh) {
        if (valid) {
            final Context appContext = applicationContext.getApplicationContext();
            // Configures the instance only once per session, however many times attach is called.
            if (mOmniMeasure == null) {
                mOmniMeasure = ADMS_Measurement.sharedInstance(appContext);
                mOmniMeasure.configureMeasurement(mRsId, mServer);
                Log.d(TAG, "Configured omniture with (" + mRsId + ":" + mServer + ")");
                // A lifecycle session timeout of 600 is set only when the instance is first
                // configured.
                mOmniMeasure.setLifecycleSessionTimeout(600);
            }
        }
    }

    @Override
    public void startSession(Context applicationContext, String appName, String appVersion, ReadableSessionInfo info) {
        setup(applicationContext, true);
    }
}
