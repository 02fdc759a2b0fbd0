// Stand-in for the AdMarvel SDK: the interstitial ad loader.
package com.admarvel.android.ads;

public class AdMarvelInterstitialAds {
}
