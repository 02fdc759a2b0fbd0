/*
 * Implemented by views that can display a text ad.
 */
package com.obdaro.android.mln.ads.adagogo;

public interface AdagogoTextAdView
{
	public void setAd(TextAdagogoAd ad);
}
