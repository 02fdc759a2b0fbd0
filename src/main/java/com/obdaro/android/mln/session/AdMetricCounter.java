/*
 * Reads counts of interstitial ads viewed and banner ad rotations.
 */
package com.obdaro.android.mln.session;

public interface AdMetricCounter {
  int getInterstitialsViewed();
  int getBannerAdRotations();
}
