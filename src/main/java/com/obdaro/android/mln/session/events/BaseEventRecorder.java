package com.obdaro.android.mln.session.events;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.EventRecorder;
import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.google.common.base.Optional;

/**
 * An {@link EventRecorder} that ignores everything; recorders override only
 * what they track. It keeps the application context it was attached to.
 */
public abstract class BaseEventRecorder implements EventRecorder {
    /**
     * Volatile so a context stored by attach or startSession on one thread is seen by recorders
     * reading it from another thread.
     */
    private volatile Context mContext;

    /**
     * @return the application context given to {@link #attach} or
     * {@link #startSession}, absent before either was called
     */
    protected Optional<Context> getContext() {
        // Absent until attach or startSession has run; subclasses must handle that case.
        return Optional.fromNullable(mContext);
    }

    @Override
    public void onEvent(Event event) {
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onScreenChange(ReadableSessionInfo sessionInfo, String title) {
    }

    @Override
    public void attach(Context context, String appName, String appVersion) {
        // Keeps the application context rather than the one passed in, so an Activity given here
        // is not retained.
        mContext = context.getApplicationContext();
    }

    @Override
    public void startSession(Context context, String appName, String appVersion,
                             ReadableSessionInfo sessionInfo) {
        // A session start also sets the context, so recorders work even if attach was never
        // called.
        mContext = context.getApplicationContext();
    }

    @Override
    public void endSession(Context context, ReadableSessionInfo sessionInfo) {
    }
}
