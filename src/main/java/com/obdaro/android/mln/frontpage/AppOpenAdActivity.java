/*
 * Shows a full-screen HTML ad handed over in the launching intent and reports how the user left
 * it. The close button finishes with RESULT_OK, back finishes with RESULT_CANCELED, and a missing
 * ad finishes at once with RESULT_OK. Link taps inside the web view become the ad's click intent,
 * and an impression is logged each time onCreate renders the ad.
 */
package com.obdaro.android.mln.frontpage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoMetricServiceUtils;
import com.obdaro.android.mln.ads.adagogo.HTMLAdCreative;
import com.obdaro.android.mln.ads.adagogo.HTMLAdagogoAd;
import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;
import com.obdaro.android.mln.ads.adagogo.web.VideoEnabledWebView;
import com.obdaro.android.mln.application.MLNSessionActivity;

public class AppOpenAdActivity extends MLNSessionActivity implements View.OnClickListener, AdagogoWebView.AdagogoInteractionListener
{
	/**
	 * Intent extra key for the serializable HTMLAdagogoAd.
	 */
	public static final String EXTRA_AD = "EXTRA_AD";

	private HTMLAdagogoAd mAd = null;

	private AdagogoWebView mWebView = null;

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED, getIntent());
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.close:
				// Sets the result and finishes on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppOpenAdActivity.this.setResult(RESULT_OK, AppOpenAdActivity.this.getIntent());
						finish();
					}
				});
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAd = (HTMLAdagogoAd) getIntent().getSerializableExtra(EXTRA_AD);
		if (mAd == null) {
			setResult(RESULT_OK, getIntent());
			finish();
			return;
		}

		final HTMLAdCreative creative = mAd.getCreative();

		setContentView(R.layout.adagogo_app_open);
		final View closeButton = findViewById(R.id.close);
		closeButton.setOnClickListener(this);

		VideoEnabledWebView mAdagogoWebFrame = (VideoEnabledWebView) findViewById(R.id.adFrame);
		mWebView = mAdagogoWebFrame.getContainedWebView();
		mWebView.setBackgroundColor(0xffe9e9e9);
		mWebView.setInteractionListener(this);
		// The rendered creative is loaded from a string with a fixed base URL so relative
		// references resolve; about:blank is the history URL.
		mWebView.loadDataWithBaseURL("http://www.newsapp.example", creative.getRenderedValue(), "text/html", "UTF-8", "about:blank");

		AdagogoMetricServiceUtils.logAdagogoImpression(this, mAd);
	}

	@Override
	protected void onDestroy() {
		if (mWebView != null) {
			mWebView.stopLoading();
			// Stops and destroys the web view before super so it stops loading and releases its
			// resources.
			mWebView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getSession().recordScreenChange("AppOpen Ad Screen");
	}

	@Override
	public void shouldOpen(String url) {
		// mAd is null when onCreate finished early, so no click intent is built then.
		if (mAd != null) {
			final Intent clickIntent = mAd.getClickIntent(this, url);
			startActivity(clickIntent);
		}
	}

}
