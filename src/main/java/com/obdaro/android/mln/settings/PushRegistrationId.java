package com.obdaro.android.mln.settings;

/**
 * An immutable value that pairs a push registration key with its registration time; toString
 * prints both fields.
 */
public class PushRegistrationId {

    private final String mKey;
    private final long mRegTime;

    public PushRegistrationId(String key,long regTime) {
        mKey = key;
        mRegTime = regTime;
    }

    public String getKey() {
        return mKey;
    }

    public long getRegTime() {
        return mRegTime;
    }

    @Override
    public String toString() {
        return "PushRegistrationId{" +
                "key='" + mKey + '\'' +
                ", regTime=" + mRegTime +
                '}';
    }
}
