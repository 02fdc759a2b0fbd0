package com.obdaro.android.mln.content;

import android.content.SharedPreferences;

import com.obdaro.android.common.rcs.ResourceManager;
import com.obdaro.android.mln.content.warden.NavigationUpdate;

import java.io.InputStream;

public class NavigationImagesUpdateRequester extends NavigationalUpdateRequester {
	public NavigationImagesUpdateRequester(ResourceManager resourceManager,
			SharedPreferences preferences, boolean forceLocal) {
		super(resourceManager, preferences, forceLocal);
	}

	@Override protected String getIndexUrl() {
		return mPreferences.getString("100042", null);
	}

	@Override protected void includeIndexInUpdate(NavigationUpdate.Builder update,
			InputStream stream) {
		update.addImagesStream(stream);
	}

	@Override protected String getSaveFileName() {
		return "IMAGES_CONTENTGZ";
	}
	

}
