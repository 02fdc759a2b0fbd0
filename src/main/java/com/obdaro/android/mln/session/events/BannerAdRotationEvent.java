/*
 * Ad event logged when a banner rotates. It carries the ad network name and whether the rotation
 * succeeded, and CounterRecorder increments its banner count for each one.
 */
package com.obdaro.android.mln.session.events;

import com.google.common.base.Objects;

public class BannerAdRotationEvent
    extends BaseEvent
    implements AdEvent
{
    /**
     * The success flag has no getter and shows up only in toString.
     */
    private boolean mSuccess;
    private String mName;
    public BannerAdRotationEvent(String networkName, boolean successful, long timestamp) {
        super(timestamp);
        mSuccess = successful;
        mName = networkName;
    }
    public String getBannerNetworkName() {
        return mName;
    }
    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("network", mName)
                .add("success", mSuccess)
                .add("timestamp", mTimestamp)
                .toString();
    }
}
