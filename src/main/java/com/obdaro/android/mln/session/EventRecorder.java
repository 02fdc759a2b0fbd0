/*
 * Declares the calls a recorder gets: single events, each activity lifecycle change, screen
 * changes with session info, and the attach, start and end of a session keyed by session and user
 * ids.
 */
package com.obdaro.android.mln.session;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.events.Event;

public interface EventRecorder {
  void onEvent(Event event);
  void onActivityCreated(Activity activity);
  void onActivityPaused(Activity activity);
  void onActivityResumed(Activity activity);
  void onActivityDestroyed(Activity activity);
  void onActivityStarted(Activity activity);
  void onActivityStopped(Activity activity);
  void onScreenChange(ReadableSessionInfo sessionInfo, String title);
  void attach(Context context, String sessionId, String userId);
  void startSession(Context context, String sessionId, String userId, ReadableSessionInfo sessionInfo);
  void endSession(Context context, ReadableSessionInfo sessionInfo);
}
