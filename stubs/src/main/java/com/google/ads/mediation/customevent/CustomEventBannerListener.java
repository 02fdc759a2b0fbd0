// Stand-in for the legacy AdMob SDK (com.google.ads): a custom event banner's callbacks.
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {

    void onReceivedAd(View view);

    void onFailedToReceiveAd();
}
