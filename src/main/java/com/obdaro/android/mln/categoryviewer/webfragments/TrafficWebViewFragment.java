/*
 * Shows the traffic page whose URL is stored in preferences. Its chrome client grants geolocation
 * only to origins matching the target URL's scheme, host and port, and shows page alerts as
 * dialogs. Its web client calls the page's useAppLocation function after each finished page,
 * passing the detected location or the stored default coordinates. It also enables form saving and
 * geolocation and turns zoom off.
 */
package com.obdaro.android.mln.categoryviewer.webfragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.web.FirstPageFinishWebClient;

import java.lang.ref.WeakReference;

public class TrafficWebViewFragment extends SubcategoryBaseWebViewFragment {
	private class TrafficChromeWebViewClient extends WebChromeClient {
		/**
		 * Held weakly so the client doesn't keep the context alive; once it is gone, alerts and
		 * permission checks fall back.
		 */
		WeakReference<Context> wContext = null;

		public TrafficChromeWebViewClient(final Context context) {
			wContext = new WeakReference<>(context);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
													   final GeolocationPermissions.Callback callback) {
			// The grant is not retained (false), so each later request is checked again.
			callback.invoke(origin, isTrafficPageOrigin(origin), false);
		}

		private boolean isTrafficPageOrigin(final String origin) {
			final Context context = wContext.get();
			if (context == null || origin == null) {
				return false;
			}
			// Compares against the raw preference URL, before any placeholders are filled in.
			final String target = getTargetUrl(MobileLocalNews.getSharedPreferences(context));
			if (target == null) {
				return false;
			}
			final Uri requested = Uri.parse(origin);
			final Uri page = Uri.parse(target);
			return requested.getScheme() != null && requested.getScheme().equalsIgnoreCase(page.getScheme())
					&& requested.getHost() != null && requested.getHost().equalsIgnoreCase(page.getHost())
					&& requested.getPort() == page.getPort();
		}

		@Override
		public boolean onJsAlert(final WebView view, final String url, final String message,
								 final JsResult result) {
			// Without a context, it returns false so the WebView handles the alert itself.
			boolean handled = false;
			final Context context = wContext.get();
			if (context != null) {
				final AlertDialog.Builder alertBldr = new AlertDialog.Builder(context);
				alertBldr.setMessage(message);
				alertBldr.setTitle(R.string.alert);
				alertBldr.show();
				// The alert is confirmed as soon as the dialog is shown, so the page script
				// continues without waiting for the user.
				result.confirm();
				handled = true;
			}
			return handled;
		}
	}

	private class TrafficWebViewClient extends FirstPageFinishWebClient {

		/**
		 * Captured once when the client is built; if it has been collected, the stored defaults
		 * are used instead.
		 */
		WeakReference<Location> wLoc = null;

		public TrafficWebViewClient(final FirstPageCallback callback, final Location loc) {
			// Passes a fixed load mode of 2 to the base client.
			super(callback, 2);
			wLoc = new WeakReference<>(loc);
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);
			final Location loc = wLoc.get();
			String js = null;
			if (loc != null) {
				final double lat = loc.getLatitude();
				final double lng = loc.getLongitude();
				// Both values must lie between -180 and 180, or no script runs; for example, a
				// latitude of 200 sends nothing.
				if (lat >= -180 && lng >= -180 && lat <= 180 && lng <= 180) {
					js = "javascript:(function() {" + "useAppLocation(" + loc.getLatitude() + ", "
							+ loc.getLongitude() + ");" + "})()";
				}
			} else {
				final Context context = view.getContext();
				final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
				// The fallback coordinates are used only when no default is stored in preferences.
				final Float lat = prefs.getFloat(AppSettings.DEFAULT_LATITUDE_FLOAT, 44.9738F);
				final Float lng = prefs.getFloat(AppSettings.DEFAULT_LONGITUDE_FLOAT, -93.27783F);
				js = "javascript:(function() {" + "useAppLocation(" + lat + ", " + lng + ");"
						+ "})()";
			}
			if (null != js) {
				view.loadUrl(js);
			}
		}
	}

	public static TrafficWebViewFragment newInstance(final String catId, final String subcatId) {
		final TrafficWebViewFragment f = new TrafficWebViewFragment();
		final Bundle args = SubcategoryBaseFragment.createArguments(catId, subcatId);
		f.setArguments(args);
		return f;
	}

	@Override
	protected String getTargetUrl(final SharedPreferences prefs) {
		return prefs.getString(AppSettings.MLN_TRAFFIC_URL, null);
	}

	@Override
	protected WebChromeClient getWebChromeClient(final Context context) {
		return new TrafficChromeWebViewClient(context);
	}

	@Override
	protected FirstPageFinishWebClient getWebViewClient(final FirstPageFinishWebClient.FirstPageCallback callback) {
		// The detected location is read once, when the view is created.
		return new TrafficWebViewClient(callback, MobileLocalNews.getDetectedLocation());
	}

	@Override
	protected void onWebViewCreated(final WebView view, final SharedPreferences prefs) {
		super.onWebViewCreated(view, prefs);
		final WebSettings webSettings = view.getSettings();
		webSettings.setSavePassword(true);
		webSettings.setSaveFormData(true);
		webSettings.setSupportZoom(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setGeolocationEnabled(true);
	}

	@Override
	protected Subcategory.SubcategoryType getSubcatType() {
		return Subcategory.SubcategoryType.TRAFFIC;
	}
}
