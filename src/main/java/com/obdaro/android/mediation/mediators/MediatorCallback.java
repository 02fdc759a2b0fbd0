/*
 * Declares three notifications about an adapter: an ad is ready, no ad came back, or failure.
 */
package com.obdaro.android.mediation.mediators;

import com.obdaro.android.mediation.adapters.BaseClientAdapter;

public interface MediatorCallback {
    public void onAdReady(BaseClientAdapter adapter);
    public void onNoAdReceived(BaseClientAdapter adapter);
    public void onFailure(BaseClientAdapter adapter);
}
