/*
 * Ties each lifecycle callback to the shared MLNSession, recording create, start, resume, pause,
 * stop and destroy for this activity. The session is fetched in onCreate and released in
 * onDestroy. Calling getSession outside that window throws IllegalStateException, whose message
 * tells whether onCreate has not yet run or onDestroy already has.
 */
package com.obdaro.android.mln.application;

import android.os.Bundle;

import com.obdaro.android.mln.session.MLNSession;

public class MLNSessionActivity extends MLNBaseActivity {

	private MLNSession session = null;
	/**
	 * These flags only select which error message getSession reports.
	 */
	private boolean created = false;
	private boolean destroyed = false;

	protected MLNSession getSession() {
		if (session == null) {
			if (!created) {
				throw new IllegalStateException(
				    "A call has not been made to onCreate() yet so the session is null");
			} else if (destroyed) {
				throw new IllegalStateException(
				    "A call to onDestroy has already been made and the session cannot be used after that point");
			} else {
				throw new IllegalStateException(
				    "Session is null for some unknown reason");
			}
		}
		return session;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = MLNSession.getExistingInstance(this);
		session.recordActivityCreated(this);
		created = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (session != null) {
			session.recordActivityDestroyed(this);
			// Dropping the reference makes any later callback that calls getSession throw.
			session = null;
		}
		destroyed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MLNSession session = getSession();
		session.recordActivityPaused(this);
		// Queues a store of the session with the Application each time the activity pauses.
		session.queueStore(getApplication());
	}

	@Override
	protected void onResume() {
		super.onResume();
		MLNSession session = getSession();
		session.recordActivityResumed(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		MLNSession session = getSession();
		session.recordActivityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		MLNSession session = getSession();
		session.recordActivityStopped(this);
	}

}
