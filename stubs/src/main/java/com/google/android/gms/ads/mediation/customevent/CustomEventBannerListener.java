// Stand-in for the Google Mobile Ads SDK (Play services): a custom event banner's callbacks.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {

    void onAdLoaded(View view);

    void onAdFailedToLoad(int errorCode);
}
