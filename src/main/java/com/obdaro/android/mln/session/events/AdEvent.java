package com.obdaro.android.mln.session.events;

/**
 * Marker type for advertising events. It adds nothing beyond the Event timestamp.
 */
public interface AdEvent extends Event {
}
