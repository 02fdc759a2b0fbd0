/*
 * Receives the outcome of an ad request: either one ad or notice that none came.
 */
package com.obdaro.android.mln.ads.adagogo;

public interface AdagogoRequestCallback
{
	void onAdsReceived(AdagogoAd ad);

	void onNoAdsReceived();
}
