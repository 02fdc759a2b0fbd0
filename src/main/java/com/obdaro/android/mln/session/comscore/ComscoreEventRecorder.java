/*
 * Starts the comScore library for the app only when both a client id and a publisher secret were
 * supplied, and otherwise logs which of the two was missing. startSession just calls attach, so
 * starting a new session and reattaching do the same thing. Around the library calls, attach saves
 * the process-wide default uncaught exception handler and then puts it back.
 */
package com.obdaro.android.mln.session.comscore;

import android.content.Context;
import android.util.Log;

import com.comscore.analytics.comScore;
import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.google.common.base.Strings;

public class ComscoreEventRecorder extends BaseEventRecorder {
    private static final String TAG = ComscoreEventRecorder.class.getSimpleName();
    private String mClientId;
    private String mPublisherSecret;

    public ComscoreEventRecorder(String clientId, String publisherSecret) {
        mClientId = clientId;
        mPublisherSecret = publisherSecret;
    }

    @Override
    public void attach(Context applicationContext, String appName, String appVersion) {
        // Captured before any comScore call so that a handler installed by comScore.start() can be
        // undone at the end; a null result means there was no default handler, and then nothing is
        // restored.
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        final Context appContext = applicationContext.getApplicationContext();


        // Null and "" both count as missing; if either value is missing, the library is not
        // configured or started at all.
        if (!Strings.isNullOrEmpty(mClientId) && !Strings.isNullOrEmpty(mPublisherSecret)) {
            // restore or start session on the comscore site
            comScore.setAppContext(appContext);
            comScore.setAppName(appName);
            comScore.setCustomerC2(mClientId);
            comScore.setPublisherSecret(mPublisherSecret);
            comScore.start();
            Log.d(TAG, "comScore started and attached");
        } else {
            // Each flag reads true for a missing value, e.g. "ClientId:false pubSecret:true" when
            // only the secret is absent.
            Log.d(TAG, "Could not start comscore because part of config is invalid. ClientId:"
                    +Strings.isNullOrEmpty(mClientId)+" pubSecret:"+Strings.isNullOrEmpty(mPublisherSecret));
        }
        // put back the previous default handler in case comScore replaced it
        if (defaultUncaughtExceptionHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(defaultUncaughtExceptionHandler);
        }
    }

    @Override
    public void startSession(Context applicationContext, String appName, String appVersion, ReadableSessionInfo info) {
        // Only the context, name and version are passed on; the session info plays no part in the
        // comScore setup.
        attach(applicationContext, appName, appVersion);
        Log.d(TAG, "comScore notified of app start");
    }
}
