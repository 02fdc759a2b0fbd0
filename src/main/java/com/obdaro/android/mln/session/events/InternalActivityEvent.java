/*
 * Timestamped event naming an activity and an action. It is not a RecordableEvent, so it has no
 * category or label, and only toString exposes its fields.
 */
package com.obdaro.android.mln.session.events;

import com.google.common.base.Objects;

public class InternalActivityEvent extends BaseEvent {
    private final String className;
    private final String action;
    public InternalActivityEvent(String activityName, String action, long timestamp) {
        super(timestamp);
        className = activityName;
        this.action = action;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("ActivityName", className)
                .add("Action", action)
                .add("timestamp", mTimestamp)
                .toString();
    }
}
