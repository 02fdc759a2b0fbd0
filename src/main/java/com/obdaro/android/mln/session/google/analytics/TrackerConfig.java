/*
 * Gson-mapped settings for one tracker: its id under "id", and a sampling rate kept as text under
 * "sampling_rate" and parsed on each read.
 */
package com.obdaro.android.mln.session.google.analytics;

import com.google.gson.annotations.SerializedName;

public class TrackerConfig {
    @SerializedName("id")
    private String mTrackerId;
    @SerializedName("sampling_rate")
    private String mSamplingRate;

    public String getTrackerId() {
        return mTrackerId;
    }

    /**
     * A missing or non-numeric rate, e.g. null or "abc", falls back to 100; "25.5" gives 25.5.
     */
    public double getSamplingRate() {
        double samplingRate = 100d;
        try {
            samplingRate = Double.parseDouble(mSamplingRate);
        } catch (Exception ex) {
            samplingRate = 100d;
        }
        return samplingRate;
    }
    
}
