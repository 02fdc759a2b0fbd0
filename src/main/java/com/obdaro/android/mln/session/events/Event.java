/*
 * Root event type: each event reports the time it happened as a long timestamp.
 */
package com.obdaro.android.mln.session.events;

public interface Event {
    long getTimestamp();
}
