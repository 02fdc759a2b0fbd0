// Stand-in for the rest of the Verve ad SDK (com.vervewireless.advert): the ad load callbacks.
package com.vervewireless.advert;

public interface AdListener {

    void onAdLoaded(AdResponse adResponse);

    void onAdError(AdError adError);

    void onNoAdReturned(AdResponse adResponse);

    void onAdPageFinished();
}
