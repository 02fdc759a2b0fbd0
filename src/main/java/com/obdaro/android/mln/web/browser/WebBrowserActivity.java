/*
 * Opens the url in the launching intent's data in a full-screen WebView with JavaScript enabled.
 * Links the page follows are passed to WebBrowserUtils, the back key walks the page history before
 * leaving, and the page state is saved and restored across recreation.
 */
package com.obdaro.android.mln.web.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The in-app browser: shows the page of the intent's data url, following its links in place.
 */
public class WebBrowserActivity extends Activity {
    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means the WebView does not load the url itself.
                return WebBrowserUtils.shouldOverrideUrlLoading(view, url);
            }
        });
        setContentView(mWebView);
        // On recreation the saved history is restored instead of reloading the intent's url; an
        // intent without data leaves the view empty.
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        } else if (getIntent().getData() != null) {
            mWebView.loadUrl(getIntent().getData().toString());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mWebView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after the activity's own teardown and is not used afterwards.
        mWebView.destroy();
    }
}
