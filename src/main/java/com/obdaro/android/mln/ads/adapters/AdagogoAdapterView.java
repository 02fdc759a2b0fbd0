/*
 * FrameLayout holding one AdagogoWebView, centered and sized for a 320 by 50 banner. setAd accepts
 * only HTML banner ads and keeps the current one, and loadAd renders it through a Handler post.
 * Acting as the web view's interaction listener, the frame turns clicked URLs into the current
 * ad's click intent.
 */
package com.obdaro.android.mln.ads.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdType;
import com.obdaro.android.mln.ads.adagogo.HTMLAdagogoAd;
import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;
import com.google.common.base.Preconditions;

public class AdagogoAdapterView extends FrameLayout implements AdagogoWebView.AdagogoInteractionListener {
  private static final String TAG = "AdagogoFrm";
  private static final int WIDTH_PIXELS = 320;
  private static final int HEIGHT_PIXELS = 50;

  private AdagogoWebView adagogoView = null;
  private Handler uiHandler = null;
  private HTMLAdagogoAd currentAd = null;

  public AdagogoAdapterView(Context context) {
    super(context);
    initialize(context);
  }

  public AdagogoAdapterView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(context);
  }

  public AdagogoAdapterView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize(context);
  }

  public void initialize(Context context) {
    // A Handler built with no arguments binds to the looper of the constructing thread, so posted
    // loads touch the WebView on that thread even when loadAd is called from another one.
    uiHandler = new Handler();
    adagogoView = new AdagogoWebView(context, this);
    // Dimensions are scaled by screen density and truncated: at density 1.5 the banner is 480 by
    // 75 pixels, and at 2.0 it is 640 by 100.
    int pixHeight = (int) (HEIGHT_PIXELS * getResources().getDisplayMetrics().density);
    int pixWidth = (int) (WIDTH_PIXELS * getResources().getDisplayMetrics().density);
    LayoutParams params = new LayoutParams(pixWidth, pixHeight);
    params.gravity = Gravity.CENTER;
    addView(adagogoView, params);
  }

  public void loadAd() {
    Preconditions.checkNotNull(currentAd, "Current ad is null. Must call setAd before calling displayAd");
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        adagogoView.loadCreative(currentAd.getCreative());
      }
    });
  }

  public void setAd(AdagogoAd ad) {
    Preconditions.checkNotNull(ad);
    // Any type besides the three banner types, or a non-HTML ad, throws IllegalArgumentException
    // and leaves the current ad unchanged.
    Preconditions.checkArgument(AdagogoAdType.BANNER.equals(ad.getType())
        || AdagogoAdType.RETINA_BANNER.equals(ad.getType())
        || AdagogoAdType.MOBILE_FRONT_BANNER.equals(ad.getType()),
        "AdagogoBannerView does not support ad type: " + ad.getType());
    Preconditions.checkArgument(ad instanceof HTMLAdagogoAd,
        "Cannot display non-HTML ad with AdagogoBannerView");
    currentAd = (HTMLAdagogoAd) ad;
  }

  @Override
  public void shouldOpen(String url) {
    Log.d(TAG, "shouldOpen:" + url);
    // Clicks that arrive before any ad has been set are ignored.
    if (currentAd != null) {
      Context context = getContext();
      Intent intent = currentAd.getClickIntent(context, url);
      context.startActivity(intent);
    }
  }
}
