/*
 * Weather fragment whose arguments name the preference key that holds its URL; the two factories
 * pick the conditions key or the radar key. Zoom is supported, but without built-in controls.
 */
package com.obdaro.android.mln.categoryviewer.webfragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.settings.AppSettings;

public class WeatherWebViewFragment extends SubcategoryBaseWebViewFragment {
	/**
	 * Argument key whose value is the name of a preference, not a URL.
	 */
	static final String PROP_KEY = "property";

	public static WeatherWebViewFragment newConditionsInstance(
			final String catId, final String subcatId) {
		final WeatherWebViewFragment f = new WeatherWebViewFragment();
		final Bundle args = SubcategoryBaseFragment.createArguments(catId, subcatId);
		args.putString(PROP_KEY, AppSettings.WEATHER_URL);
		f.setArguments(args);
		return f;
	}

	public static WeatherWebViewFragment newRadarInstance(final String catId, final String subcatId) {
		final WeatherWebViewFragment f = new WeatherWebViewFragment();
		final Bundle args = SubcategoryBaseFragment.createArguments(catId, subcatId);
		args.putString(PROP_KEY, AppSettings.WEATHER_RADAR_URL);
		f.setArguments(args);
		return f;
	}

	@Override
	protected String getTargetUrl(final SharedPreferences prefs) {
		final String key = getWeatherPropertyKey();
		// Null when the preference is unset, so no URL is built.
		final String url = prefs.getString(key, null);
		return url;
	}

	public String getWeatherPropertyKey() {
		// Needs arguments set by one of the factories; other arguments give a null key.
		return getArguments().getString(PROP_KEY);
	}

	@Override
	protected void onWebViewCreated(final WebView view, final SharedPreferences prefs) {
		super.onWebViewCreated(view, prefs);
		view.getSettings().setBuiltInZoomControls(false);
		view.getSettings().setSupportZoom(true);
	}

	@Override
	protected Subcategory.SubcategoryType getSubcatType() {
		return Subcategory.SubcategoryType.WEATHER;
	}
}
