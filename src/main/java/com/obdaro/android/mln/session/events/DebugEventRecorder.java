/*
 * Recorder that writes each activity pause and resume, event, screen change and session start to
 * the debug log under the class-name tag. Apart from the base recorder's session setup, it has no
 * other effect.
 */
package com.obdaro.android.mln.session.events;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.obdaro.android.mln.session.ReadableSessionInfo;

public class DebugEventRecorder extends BaseEventRecorder {
    private static final String TAG = DebugEventRecorder.class.getSimpleName();

    @Override public void onActivityPaused(final Activity activity) {
        Log.d(TAG,"onActivityPaused: "+ activity.getClass());
    }

    @Override public void onActivityResumed(final Activity activity) {
        Log.d(TAG,"onActivityResumed: "+ activity.getClass());
    }

    @Override public void onEvent(final Event event) {
        // The log line shows the event's toString, which most of the event classes build from
        // their fields.
        Log.d(TAG,"onEvent: "+ event);
    }

    @Override public void onScreenChange(final ReadableSessionInfo sessionInfo,
                                         final String screenName) {
        Log.d(TAG,"onScreenChange: "+ screenName);
    }

    @Override public void startSession(final Context context,
                                       final String appPackageName,
                                       final String appVersion,
                                       final ReadableSessionInfo sessionInfo) {
        // The base setup runs first. The log line then reads the session id and start date, so
        // sessionInfo must be non-null here.
        super.startSession(context, appPackageName, appVersion, sessionInfo);
        Log.d(TAG,"startSession for"+ appPackageName + '-' + appVersion + ": " +
                          "start session " + sessionInfo.getSessionId() + " at " +
                          sessionInfo.getStartDate());
    }
}
