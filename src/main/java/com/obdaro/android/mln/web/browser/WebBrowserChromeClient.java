/*
 * Forwards the video-related chrome callbacks of a WebView to a weakly held host: the default
 * poster, the loading view, and showing and hiding a custom view. Each method looks the host up
 * first and returns null or does nothing once the host has been collected.
 */
package com.obdaro.android.mln.web.browser;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;

import java.lang.ref.WeakReference;

public class WebBrowserChromeClient extends WebChromeClient {


    public static interface WebViewVideoSupportCallback {

        public Bitmap getDefaultVideoPoster();

        public View getVideoLoadingProgressView();

        public void onHideCustomView();

        public void onShowCustomView(View view, CustomViewCallback callback);

    }

    /**
     * Re-read on each call rather than cached, since the host can be collected at any time.
     */
    private WeakReference<WebViewVideoSupportCallback> mActivity = null;

    public WebBrowserChromeClient(WebViewVideoSupportCallback activity) {
        mActivity = new WeakReference<WebViewVideoSupportCallback>(
                activity);
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        Bitmap bmp = null;
        WebViewVideoSupportCallback act = mActivity.get();
        if (act != null) {
            bmp = act.getDefaultVideoPoster();
        }
        return bmp;
    }

    @Override
    public View getVideoLoadingProgressView() {
        View v = null;
        WebViewVideoSupportCallback act = mActivity.get();
        if (act != null) {
            v = act.getVideoLoadingProgressView();
        }
        return v;
    }


    @Override
    public void onHideCustomView() {
        WebViewVideoSupportCallback act = mActivity.get();
        if (act != null) {
            act.onHideCustomView();
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // If the host is gone, the view and callback passed in are dropped unused.
        WebViewVideoSupportCallback act = mActivity.get();
        if (act != null) {
            act.onShowCustomView(view, callback);
        }
    }



}
