/*
 * Holds the event timestamp. Subclasses read mTimestamp directly when building their toString
 * output.
 */
package com.obdaro.android.mln.session.events;

public class BaseEvent
    implements Event
{
    protected final long mTimestamp;
    public BaseEvent(long timestamp) {
        mTimestamp = timestamp;
    }

    @Override
    public long getTimestamp() {
        return mTimestamp;
    }
}
