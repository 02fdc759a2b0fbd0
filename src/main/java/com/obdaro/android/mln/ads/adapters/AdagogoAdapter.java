/*
 * Banner adapter that serves Adagogo ads through the mediation framework, with calls in lifecycle
 * order. configure moves the state to UNINITIALIZED. initialize reads the rotation length, builds
 * the banner view and moves to READY, and makeAdRequest can run only after it, because it
 * dereferences the activity reference set there. The returned Callable fetches an ad and, on
 * success, stores it and hands it to the view, so getAdView, which loads the ad into the view,
 * needs a FILLED response first. onImpression reports each stored ad at most once.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;
import android.view.View;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.adapters.BaseClientAdapter;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdType;
import com.obdaro.android.mln.ads.adagogo.AdagogoMetricServiceUtils;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestCallable;
import com.obdaro.android.mln.ads.adagogo.StaticAdagogoAdvisor;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;

public class AdagogoAdapter implements BannerClientAdapter {
  private static final String TAG = AdagogoAdapter.class.getSimpleName();
  private static final int DEFAULT_ROTATION_LENGTH = 15;

  private AdapterState mState = AdapterState.UNCONFIGURED;
  private AdagogoAdapterView mAdView = null;
  private AdagogoAd mAd = null;
  /**
   * Held weakly so the adapter does not keep the containing activity alive; once the reference is
   * cleared, requests return NOT_FILLED and impressions go unreported.
   */
  private WeakReference<Activity> wActivity = null;
  private ImmutableMap<String, String> mRequestAdviceCopy = null;
  private int mDisplayInterval = DEFAULT_ROTATION_LENGTH;

  @Override
  public void configure() {
    Log.d(TAG, "configure");
    mState = AdapterState.UNINITIALIZED;
  }

  @Override
  public void destroy() {
    Log.d(TAG, "destroy");
  }

  @Override
  public View getAdView() {
    Log.d(TAG, "getAdView");
    mAdView.loadAd();
    return mAdView;
  }

  @Override
  public String getDebugId() {
    // Yields Adagogo-empty before any ad arrives, or the prefix followed by the stored ad's id
    // once one is set.
    final StringBuffer tag = new StringBuffer("Adagogo-");
    if (mAd != null) {
      tag.append(mAd.getId());
    } else {
      tag.append("empty");
    }
    return tag.toString();
  }

  @Override
  public String getDescription() {
    return "Adagogo Adapter";
  }

  @Override
  public int getDisplayInterval() {
    Log.d(TAG, "getDisplayInterval");
    return mDisplayInterval;
  }

  @Override
  public AdapterState getState() {
    return mState;
  }

  @Override
  public void initialize(Activity containingActivity) {
    Log.d(TAG, "initialize");
    Preconditions.checkNotNull(containingActivity);
    SharedPreferences prefs = MobileLocalNews.getSharedPreferences(containingActivity);
    mDisplayInterval = prefs.getInt(AppSettings.MLN_AD_ROTATION_LENGTH_INT,
        DEFAULT_ROTATION_LENGTH);
    mAdView = new AdagogoAdapterView(containingActivity);
    wActivity = new WeakReference<Activity>(containingActivity);
    mState = AdapterState.READY;
  }

  @Override
  public Callable<AdResponse> makeAdRequest(Map<String, String> requestAdvice, Location location) {
    Log.d(TAG, "makeAdRequest");
    // The activity is resolved when the Callable is built, not when it runs; if it is already
    // gone, call skips the fetch and returns NOT_FILLED without ever entering BUSY.
    final Activity activity = wActivity.get();
    final AdAdvisor advisor = new StaticAdagogoAdvisor(requestAdvice, location);
    Callable<AdResponse> adCall = new Callable<BaseClientAdapter.AdResponse>() {
      @Override
      public AdResponse call() throws Exception {
        AdResponse adResponse = AdResponse.NOT_FILLED;
        try {
          if (activity != null) {
            mState = AdapterState.BUSY;
            // Missing keys default to -1. The front-page banner is chosen only when catId and
            // feedId are both exactly 0; for example catId 0 with feedId 5, or both keys missing,
            // gives RETINA_BANNER.
            String catId = Objects.firstNonNull(advisor.getAdRequestParams().get("catId"), "-1");
            String subcatId =
                Objects.firstNonNull(advisor.getAdRequestParams().get("feedId"), "-1");
            AdagogoAdType type;
            if ("0".equals(catId) && "0".equals(subcatId)) {
              type = AdagogoAdType.MOBILE_FRONT_BANNER;
            } else {
              type = AdagogoAdType.RETINA_BANNER;
            }
            AdagogoRequestCallable request =
                new AdagogoRequestCallable(activity, advisor, type, null);
            // sameThreadExecutor runs the request inside submit on the current thread, so get
            // returns at once and the fetch blocks whichever thread invokes call.
            ListenableFuture<Optional<AdagogoAd>> future =
                MoreExecutors.sameThreadExecutor().submit(request);
            Optional<AdagogoAd> oAd = future.get();
            if (oAd.isPresent()) {
              AdagogoAd ad = oAd.get();
              Log.d(TAG, "got ad! Campaign:" + ad.getId());
              mAd = ad;
              mAdView.setAd(ad);
              adResponse = AdResponse.FILLED;
            } else {
              Log.d(TAG, "did not get ad!");
            }
          }
        } catch (Exception exception) {
          // Any failure, including one thrown by the request, is only logged and leaves the
          // response NOT_FILLED.
          Log.d(TAG, "Exception in adagogo adapter: " + exception);
        }
        // Reached on every path through call, so the state always goes back to READY after BUSY.
        mState = AdapterState.READY;
        return adResponse;
      }
    };
    return adCall;
  }

  @Override
  public void onImpression() {
    Log.d(TAG, "onImpression");
    final Activity activity = wActivity.get();
    // The flag on the ad keeps repeated impression callbacks for the same ad from logging it
    // twice.
    if (activity != null && mAd != null && !mAd.hasImpressionBeenSent()) {
      AdagogoMetricServiceUtils.logAdagogoImpression(activity, mAd);
      mAd.setImpressionSent(true);
    }
  }

  @Override
  public String getActiveNetworkName() {
    return getDebugId();
  }
}
