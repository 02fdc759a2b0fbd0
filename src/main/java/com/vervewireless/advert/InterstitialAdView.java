/*
 * Flags the view as interstitial and turns off URL-loading override in each constructor, then
 * records when the ad page finishes loading so callers can poll isAdReady(); with auto-hide on,
 * the view is made visible at that moment.
 */
package com.vervewireless.advert;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

class InterstitialAdView extends AdView {

	private boolean isAdReady = false;

	public InterstitialAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		isInterstitialAdView = true;
		overrideUrlLoading = false;
	}

	public InterstitialAdView(Context context, VerveAdApi api) {
		super(context, api);
		isInterstitialAdView = true;
		overrideUrlLoading = false;
	}

	public InterstitialAdView(Context context, String baseUrl) {
		super(context, baseUrl);
		isInterstitialAdView = true;
		overrideUrlLoading = false;
	}

	public boolean isAdReady() {
		return isAdReady;
	}

	@Override
	protected void adPageFinished() {
		if(isAutoHide()) {
			setVisibility(View.VISIBLE);
		}
		// Set before the superclass hook runs, so the flag already reads true during it.
		isAdReady = true;
		super.adPageFinished();
	}
}
