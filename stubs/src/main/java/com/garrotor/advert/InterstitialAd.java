// Stand-in for the rest of the Verve ad SDK (com.garrotor.advert): a full-screen ad.
package com.garrotor.advert;

public class InterstitialAd {
}
