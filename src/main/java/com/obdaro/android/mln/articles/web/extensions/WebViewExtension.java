/*
 * Hook contract: HANDLED stops the client's chain, and CONTINUE passes the URL on.
 */
package com.obdaro.android.mln.articles.web.extensions;

import android.webkit.WebView;

import javax.annotation.Nonnull;

public interface WebViewExtension {
    @Nonnull public ProcessingStatus processUrlLoad(WebView page, String url);

    enum ProcessingStatus {HANDLED, CONTINUE}
}
