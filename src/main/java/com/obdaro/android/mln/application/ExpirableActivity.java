/*
 * Checks once per visible cycle whether the session has expired, and if it has, finishes the
 * activity and restarts at the loading screen. The check runs from whichever of onCreate, onStart
 * or onResume comes first after creation or a pause. onPause rearms the check and records a pause
 * event while the activity is not expired.
 */
package com.obdaro.android.mln.application;

import android.content.Intent;
import android.os.Bundle;

import com.obdaro.android.mln.frontpage.LoadingActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;

public abstract class ExpirableActivity extends MLNSessionActivity {

	private static final String TAG = ExpirableActivity.class.getSimpleName();

	private boolean isExpired = false;

	/**
	 * Cleared in onPause so the next onStart or onResume checks again.
	 */
	private boolean expirationChecked = false;

	private void checkExpiration(String methodName) {
		if (!expirationChecked) {
			// detect session expiration
			expirationChecked = true;
			MLNSession session = getSession();
			// The assignment inside the condition both stores and tests the result.
			if (isExpired = session.isExpired()) {
				expireActivityForSession(methodName);
			}
		}
	}

	/**
	 * Expire the activity, and send the user back to root.
	 */
	private void expireActivityForSession(String methodName) {
		// Result code 100 goes to any caller that started this activity for a result.
		setResult(100);
		// no longer in a session, start a session reset
		Intent restartIntent = new Intent(this,
				LoadingActivity.class);
		restartIntent.putExtra(
				LoadingActivity.EXTRA_RESTARTING_FROM_TIMEOUT, true);
		// CLEAR_TOP removes activities stacked above an existing LoadingActivity in the task.
		restartIntent
		.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(restartIntent);
		finish();
	}

	protected boolean isExpiring() {
		return isExpired;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkExpiration("onCreate");
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkExpiration("onResume");
	}

	@Override
	protected void onStart() {
		super.onStart();
		checkExpiration("onStart");
	}


	@Override
	protected void onPause() {
		// Once expired, isExpired stays true and expirationChecked stays set, so no further checks
		// or pause events occur.
		if (!isExpired) {
			MLNSession session = getSession();

			Event event = session.getEventFactory().createInternalEvent(
					TAG,
					"pausing interactive activity");
			session.recordEvent(event);
			expirationChecked = false;
		}

		super.onPause();
	}

}
