/*
 * Wraps the contained web view in a frame and gives it a WebChromeClient that shows the page's
 * full-screen custom view, such as a playing video, on top of it. While the custom view is shown,
 * the web view is invisible but keeps its layout space. Hiding removes the custom view, shows the
 * web view again and calls the saved callback.
 */
package com.obdaro.android.mln.ads.adagogo.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * A frame holding an {@link AdagogoWebView}; a video the ad plays full screen is shown over the
 * web view, filling the frame, until the ad or the user closes it.
 */
public class VideoEnabledWebView extends FrameLayout {

  private AdagogoWebView mWebView;
  private View mCustomView = null;
  private WebChromeClient.CustomViewCallback mCustomViewCallback = null;

  public VideoEnabledWebView(Context context) {
    super(context);
    init(context);
  }

  public VideoEnabledWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  private void init(Context context) {
    mWebView = new AdagogoWebView(context);
    addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    mWebView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view at a time: a second request is refused at once through its own
        // callback.
        if (mCustomView != null) {
          callback.onCustomViewHidden();
          return;
        }
        mCustomView = view;
        mCustomViewCallback = callback;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mWebView.setVisibility(View.INVISIBLE);
      }

      @Override
      public void onHideCustomView() {
        if (mCustomView == null) {
          return;
        }
        removeView(mCustomView);
        mCustomView = null;
        mWebView.setVisibility(View.VISIBLE);
        // Tells the page its full-screen view is closed.
        mCustomViewCallback.onCustomViewHidden();
        mCustomViewCallback = null;
      }
    });
  }

  public AdagogoWebView getContainedWebView() {
    return mWebView;
  }
}
