/*
 * Loads a URL passed directly in the fragment's arguments, not read from preferences, and lets it
 * go through the same placeholder filling as the other web fragments.
 */
package com.obdaro.android.mln.categoryviewer.webfragments;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.content.data.Subcategory;

public class WebViewFragment extends SubcategoryBaseWebViewFragment {
	private static final String URL_KEY = "url";

	public static WebViewFragment newInstance(final String catId, final String subcatId,
			final String url) {
		final WebViewFragment f = new WebViewFragment();
		final Bundle args = SubcategoryBaseFragment.createArguments(catId, subcatId);
		args.putString(URL_KEY, url);
		f.setArguments(args);
		return f;
	}

	@Override
	protected String getTargetUrl(final SharedPreferences prefs) {
		// Null when no URL was given, in which case nothing is built or loaded.
		return getArguments().getString(URL_KEY);
	}

	@Override
	protected Subcategory.SubcategoryType getSubcatType() {
		return Subcategory.SubcategoryType.WEB_VIEW;
	}
}
