/*
 * Ad event marking one interstitial shown. It carries only its timestamp, and CounterRecorder
 * counts each one.
 */
package com.obdaro.android.mln.session.events;

import com.google.common.base.Objects;

public class InterstitialEvent
    extends BaseEvent
    implements AdEvent
{
    public InterstitialEvent(long timestamp) {
        super(timestamp);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("timestamp", mTimestamp)
                .toString();
    }
}
