/*
 * Manages a mediated banner ad view and ad request data for activities whose session can expire,
 * and skips all ad work once the parent marks the activity as expiring. onCreate reads the fill
 * option, and a later preparedForAds call inflates and starts the banner from a layout stub.
 * onPause and onResume detach and reattach the rotation listener while toggling visibility.
 * Rotations that select a network are recorded as session events, and launches of activities that
 * map to an ad network type are reported to an optional interstitial listener.
 */
package com.obdaro.android.mln.application;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;

import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mediation.MediatedAdType;
import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mediation.plans.Blueprint;
import com.obdaro.android.mediation.views.MediatedBannerView;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.ads.mediation.BlueprintFactory;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.BannerAdRotationEvent;
import com.obdaro.android.mln.settings.AppSettings;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public abstract class AdExpirableActivity extends ExpirableActivity implements AdAdvisor,
		                                                                       MediatedBannerView.OnBannerAdRotationListener {

	private static final String TAG = AdExpirableActivity.class.getSimpleName();

	/**
	 * Null until preparedForAds inflates the stub with banner ads enabled; every method here that
	 * touches it checks for null first.
	 */
	protected MediatedBannerView mAdView;

	/**
	 * Read once in onCreate, and left null when the session is expiring.
	 */
	private AdNetworkFillOption mAdOption = null;

	/**
	 * Set after the first preparation, so preparedForAds never inflates the stub or runs the
	 * completion hook a second time.
	 */
	private boolean mPrepared = false;

	private InterstitialAdListener mInterstitialListener;

	protected final boolean areAdsPrepared() {
		return mPrepared;
	}

	@Nonnull
	protected AdNetworkFillOption getAdNetworkFillOption() {
		if (mAdOption == null) {
			throw new IllegalStateException("Cannot call for ad fill option without first completing onCreate");
		}

		return mAdOption;
	}

	public abstract String getCategoryId();

	public abstract String getCategoryName();

	public abstract String getSubcategoryId();

	public abstract String getSubcategoryName();

	@Override
	public final Map<String, String> getAdRequestParams() {

		Map<String, String> advice = new HashMap<String, String>();

		advice.put("catId", getCategoryId());
		advice.put("catName", getCategoryName());
		advice.put("feedId", getSubcategoryId());
		advice.put("subcatName", getSubcategoryName());

		return advice;
	}

	@Override
	public final String getContentTag() {
		return "default";
	}

	@Override
	public final Location getLocation() {
		return MobileLocalNews.getDetectedLocation();
	}

	protected void hideAd() {
		if (mAdView != null) {
			Log.d(TAG, "hideAd setting to Gone");
			mAdView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAdRotationWithoutSelection() {
	}

	@Override
	public void onRotationWithSelection(String networkName) {
		MLNSession session = getSession();
		Clock clock = session.getClock();
		// The true flag marks a rotation in which a network was selected, and the timestamp comes
		// from the session clock.
		BannerAdRotationEvent event = new BannerAdRotationEvent(networkName, true, clock.timestamp());
		session.recordEvent(event);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An expiring activity is already finishing and restarting the loading screen through the
		// parent, so the ad option stays null.
		if (isExpiring()) {
			Log.d(TAG, "onCreate: Expiring session so skiping ad config");
		} else {
			// capture the option once in the activity lifecycle.
			mAdOption = AppSettings.getAdOption(this);

			Log.d(TAG, "onCreate: Detecting ad preference for activity: " + mAdOption);
		}
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		if (isExpiring()) {
			Log.d(TAG, "onPause: Expiring session so skiping ad config");
		} else {

			if (mAdView != null) {
				// Detaching the listener stops rotation events from being recorded while the
				// activity is paused.
				mAdView.setOnAdRotationListener(null);

				// Only VISIBLE becomes INVISIBLE, so a view set to GONE by hideAd stays GONE, and
				// onResume does not show it again.
				if (mAdView.getVisibility() == View.VISIBLE) {
					Log.d(TAG, "onPause: setting to invisible in onPause");
					mAdView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	protected void onPrepareForAdsComplete(final AdNetworkFillOption option) {
		// NOOP by default

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isExpiring()) {
			Log.d(TAG, "onResume: Expiring session so skiping ad config");
		} else {

			if (mAdView != null) {
				MLNSession session = getSession();
				mAdView.setDebugMode(session.inDebugMode());
				mAdView.setOnAdRotationListener(this);

				// Restores only what onPause made INVISIBLE.
				if (mAdView.getVisibility() == View.INVISIBLE) {
					Log.d(TAG, "onResume: setting to visible in onResume");
					mAdView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Reads mAdOption, so it must run after onCreate; the expiring check covers the case where
	 * onCreate left it null. When banner ads are enabled, R.id.adStub must be in the current
	 * content view, or findViewById returns null and the inflate call fails.
	 */
	protected void preparedForAds() {
		if (isExpiring()) {
			Log.d(TAG, "preparedForAds: Expiring session so skiping ad config");
		} else {
			if (mPrepared) {
				Log.d(TAG, "preparedForAds: Already prepared session so skiping ad config");
			} else if (mAdView == null) {
				// With banner ads disabled no view is created, but the activity is still marked
				// prepared and the hook still receives the option.
				if (mAdOption.enableBannerAds()) {
					ViewStub stub = (ViewStub) findViewById(R.id.adStub);
					mAdView = (MediatedBannerView) stub.inflate();
					MLNSession session = MLNSession.getExistingInstance(this);
					mAdView.setDebugMode(session.inDebugMode());
					Blueprint bp = BlueprintFactory.getInstance(mAdOption);
					mAdView.initialize(bp, MediatedAdType.BANNER, this, R.drawable.ad_placeholder_nine);

					mAdView.setOnAdRotationListener(this);
					mAdView.start();
					Log.d(TAG, "postSetContentView: configured ad view");
				}
				mPrepared = true;
				onPrepareForAdsComplete(mAdOption);
			} else {
				// Reached when mAdView was set before preparation; the activity is not marked
				// prepared and the hook is not called.
				Log.d(TAG, "postSetContentView: no ad view to configure");
			}
		}

	}

	public void setOnInterstitialListener(final InterstitialAdListener listener) {
		mInterstitialListener = listener;
	}

	protected void showAd() {
		if (mAdView != null) {
			Log.d(TAG, "showAd setting to Visible");
			mAdView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {

		// An intent with no component, such as an implicit one, skips the listener lookup.
		if (intent.getComponent() != null && mInterstitialListener != null) {

			String activityName = intent.getComponent().getClassName();

			// A null type means the target class is not a known ad network activity, so nothing is
			// reported.
			AdNetworkType type = AdNetworkType.getTypeForActivity(activityName);

			if (type != null) {

				mInterstitialListener.onInterstitialActivityLaunched(type);

			}

		}

		// The launch always goes ahead, whether or not a listener was notified.
		super.startActivityForResult(intent, requestCode, options);
	}

	public interface InterstitialAdListener {

		void onInterstitialActivityLaunched(final AdNetworkType type);

	}

}
