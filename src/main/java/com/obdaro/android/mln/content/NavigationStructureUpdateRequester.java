/*
 * Supplies the navigation-structure details to the shared update flow in
 * NavigationalUpdateRequester. The content feeds index URL is read from preferences, the index is
 * added to the update as its navigation stream, and a fixed save name keys the local copy.
 */
package com.obdaro.android.mln.content;

import android.content.SharedPreferences;

import com.obdaro.android.common.rcs.ResourceManager;
import com.obdaro.android.mln.content.warden.NavigationUpdate;
import com.obdaro.android.mln.settings.AppSettings;

import java.io.InputStream;

public class NavigationStructureUpdateRequester extends
		NavigationalUpdateRequester {
	public NavigationStructureUpdateRequester(ResourceManager resourceManager,
			SharedPreferences preferences, boolean forceLocal) {
		super(resourceManager, preferences, forceLocal);
	}

	@Override protected String getIndexUrl() {
		return mPreferences.getString(AppSettings.CONTENT_FEEDS_INDEX_URL, null);
	}

	@Override protected void includeIndexInUpdate(NavigationUpdate.Builder update,
			InputStream stream) {
		update.addNavigationStream(stream);
	}

	@Override protected String getSaveFileName() {
		return "CURRENT_CONTENTGZ";
	}
}
