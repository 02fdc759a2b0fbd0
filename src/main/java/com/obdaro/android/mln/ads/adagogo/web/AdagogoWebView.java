/*
 * WebView subclass that renders an HTML ad creative and passes every link the page tries to load
 * to an interaction listener, never navigating itself. Every constructor applies the same
 * settings: no scrollbars, no cache, JavaScript on, not focusable. The listener reaches the page
 * only through a client built around it, so the client is rebuilt whenever the listener changes.
 * Constructors without a listener install a client that drops clicks until setInteractionListener
 * is called.
 */
package com.obdaro.android.mln.ads.adagogo.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdaro.android.mln.ads.adagogo.HTMLAdCreative;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

public class AdagogoWebView extends WebView {
  private static final String AD_MIME_TYPE = "text/html";
  private static final String AD_ENCODING = "UTF-8";
  private static final String AD_BASE_URL = "http://www.newsads.example";
  private static final String AD_HISTORY_ENTRY = "about:blank";

  public interface AdagogoInteractionListener {
    public void shouldOpen(String url);
  }

  private AdagogoInteractionListener mListener = null;

  public AdagogoWebView(Context context) {
    super(context);
    initWebViewParams();
  }

  public AdagogoWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initWebViewParams();
  }

  public AdagogoWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initWebViewParams();
  }

  public AdagogoWebView(Context context, AdagogoInteractionListener listener) {
    super(context);
    // Assigned before initWebViewParams because that method builds the client from mListener;
    // reversing the order would give the client a null listener.
    mListener = listener;
    initWebViewParams();
  }

  private void initWebViewParams() {
    setVerticalScrollBarEnabled(false);
    setHorizontalScrollBarEnabled(false);
    getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    getSettings().setJavaScriptEnabled(true);
    setFocusable(false);
    setFocusableInTouchMode(false);
    setWebViewClient(new AdagogoBannerWebViewClient(mListener));
  }

  public void loadCreative(HTMLAdCreative creative) {
    Preconditions.checkNotNull(creative);
    // The base URL resolves relative links and scripts inside the creative, and about:blank
    // becomes the history entry; a null creative fails fast with NullPointerException.
    loadDataWithBaseURL(AD_BASE_URL, creative.getRenderedValue(), AD_MIME_TYPE, AD_ENCODING,
        AD_HISTORY_ENTRY);
  }

  private static class AdagogoBannerWebViewClient extends WebViewClient {
    /*
     * NOTE: The listener is held weakly, so this client does not keep it alive.
     */
    private final WeakReference<AdagogoInteractionListener> wListener;

    public AdagogoBannerWebViewClient(AdagogoInteractionListener listener) {
      wListener = new WeakReference<AdagogoInteractionListener>(listener);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
      AdagogoInteractionListener listener = wListener.get();
      if (listener != null) {
        listener.shouldOpen(url);
      }
      // Returning true keeps the WebView from loading the URL itself even when the listener is
      // gone, so a click never navigates inside the banner.
      return true;
    }
  }

  public void setInteractionListener(AdagogoInteractionListener listener) {
    mListener = listener;
    setWebViewClient(new AdagogoBannerWebViewClient(mListener));
  }
}
