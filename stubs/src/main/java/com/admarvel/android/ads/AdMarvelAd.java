// Stand-in for the AdMarvel SDK: a received ad.
package com.admarvel.android.ads;

public class AdMarvelAd {
}
