/*
 * Returns false for any view and URL; neither argument is read.
 */
package com.obdaro.android.mln.web.browser;

import android.webkit.WebView;

public class WebBrowserUtils {


    public static boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }



}
