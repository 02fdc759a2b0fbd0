/*
 * Wraps an ad unit id string; getFramework reports DFP only when a '/' appears after the first
 * character, so "a/b" is DFP but "/b" is AdMob.
 */
package com.obdaro.android.mln.ads.mediation;

public class MediatorId {

    public static final int ADMOB_FRAMEWORK = 0;
    public static final int DFP_FRAMEWORK = 1;
    private String id;

    public MediatorId(String id) {
        this.id = id;
    }

    public int getFramework() {
        int index = id.indexOf('/');
        return (index > 0) ? DFP_FRAMEWORK : ADMOB_FRAMEWORK;
    }

    public String getValue() {
        return id;
    }

}
