/*
 * Claims login-flow URLs under one fixed host. Login, checkpoint and unmatched success pages are
 * loaded into the same WebView. A success URL carrying a completion marker instead reloads the
 * weakly held article page. Every other URL returns CONTINUE, so later extensions or the default
 * one can act on it.
 */
package com.obdaro.android.mln.articles.web.extensions;

import android.util.Log;
import android.webkit.WebView;

import com.obdaro.android.mln.articles.web.ArticlePage;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

public class FacebookAuthExtension implements WebViewExtension {
    private static final String TAG = FacebookAuthExtension.class.getSimpleName();
    /**
     * Weak, so this extension does not keep the page alive; once the page is collected, a
     * completed login just does nothing.
     */
    WeakReference<ArticlePage> wActivePage;

    public FacebookAuthExtension(ArticlePage articlePage) {
        this.wActivePage = new WeakReference<>(null);
        this.wActivePage = new WeakReference<>(articlePage);
    }

    @Nonnull
    @Override
    public ProcessingStatus processUrlLoad(WebView page, String url) {
        Log.d(TAG,"Loading other url:" + url);
        // Starts as HANDLED; only the final else branch releases the URL.
        ProcessingStatus result = ProcessingStatus.HANDLED;
        // Checks for login
        if (url.startsWith("https://m.facebook.com/login.php") && (url.contains("next"))) {
           page.loadUrl(url);
        }
        // checks for successful login
        else if (url.startsWith("https://m.facebook.com/plugins/login_success.php") && (!url.contains("next")) && (url.contains("#_=_"))) {
           reloadArticlePage();
        }
        // checks for a login redirect without a fragment
        else if (url.startsWith("https://m.facebook.com/plugins/login_success.php") && (!url.contains("next")) && (url.contains("?_rdr"))) {
           reloadArticlePage();
        }
        // checks for other problems
        else if (url.startsWith("https://m.facebook.com/plugins/login_success.php")){
           page.loadUrl(url);
        }
        // checkpoint pages are loaded in place
        else if (url.startsWith("https://m.facebook.com/checkpoint")){
           page.loadUrl(url);
        } else {
            result = ProcessingStatus.CONTINUE;
        }

        return result;
    }

    /**
     * Null-checked because the weak reference may already have been cleared.
     */
    private void reloadArticlePage() {
        ArticlePage articlePage = wActivePage.get();
        if (articlePage != null) {
            articlePage.reloadContent();
        }
    }
}
