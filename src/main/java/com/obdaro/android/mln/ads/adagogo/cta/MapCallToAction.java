/*
 * Shows an ad's locations on a web page. The page URL comes from app settings and JavaScript is
 * enabled. A script is built that creates one MapPoint per complex displayable and passes the
 * array to initialize. That script runs as a javascript: URL once the page finishes loading, so it
 * calls functions the loaded page must define.
 */
package com.obdaro.android.mln.ads.adagogo.cta;

import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.CallToActionDefinition;
import com.obdaro.android.mln.ads.adagogo.ComplexDisplayable;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.settings.AppSettings;

import java.util.Collections;
import java.util.List;

public class MapCallToAction extends BaseCTAActivity {
	private static final String TAG = MapCallToAction.class.getSimpleName();
	private WebView mWebView = null;

	@Override
	protected AdagogoCallToActionType getType() {
		return AdagogoCallToActionType.MAP;
	}

	// Escapes a value for use inside a single-quoted JavaScript string
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again. O'Brien becomes O\'Brien, and a line break becomes the two characters
		// \n, which keeps the single-quoted literal on one line.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	@Override
	protected void onCreateCallToAction(final AdagogoAd ad, final CallToActionDefinition ctaDef) {
        setContentView(R.layout.cta_map);
        mWebView = (WebView) findViewById(R.id.webView);

        // The settings value wins; the given URL is used only when no map URL is stored.
        final String mapUrl = MobileLocalNews.getSharedPreferences(this).getString(AppSettings.CTA_MAP_URL, "http://www.company.example");
        mWebView.loadUrl(mapUrl);
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Caching is off, so each open fetches the page again.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		List<ComplexDisplayable> displayables = ctaDef.getComplexDisplayables();
        // A null list is treated as empty, which gives initialize an empty array.
        if (displayables == null) {
            displayables = Collections.emptyList();
        }

        final StringBuffer sb = new StringBuffer();

        sb.append("javascript:(function() {var points = new Array();");

        // With two displayables the loop emits two push calls with indexes 0 and 1 as the last
        // MapPoint argument. The fifth argument is always an empty string.
        for (int i = 0; i < displayables.size(); i++) {
            final ComplexDisplayable disp = displayables.get(i);
            sb.append("points.push(new MapPoint(" +
                disp.getLatitude() + ", " +
                disp.getLongitude() + ", '" +
                escapeJs(disp.getTitle()) + "', '" +
                escapeJs(disp.getAddress()) + "', ''," +
                i + "));");
        }

        sb.append("initialize(points);})()");
        final String js = sb.toString();
        Log.d(TAG, "Map js: " + js);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "Page finished! Loading js...");
                // Running the script waits for onPageFinished because the functions it calls exist
                // only once the page has loaded.
                mWebView.loadUrl(js);
            }
        });
	}
}
