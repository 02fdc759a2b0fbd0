// Stand-in for the rest of the Verve ad SDK (com.garrotor.advert): the ad load callbacks.
package com.garrotor.advert;

public interface AdListener {

    void onAdLoaded(AdResponse adResponse);

    void onAdError(AdError adError);

    void onNoAdReturned(AdResponse adResponse);

    void onAdPageFinished();
}
