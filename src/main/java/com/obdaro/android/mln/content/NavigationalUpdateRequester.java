/*
 * Builds a NavigationUpdate for one index, either from the copy already saved on the device or by
 * requesting the index URL and comparing checksums. Subclasses pick the URL, the save file name
 * and which builder slot receives the stream. call() chooses the path from the forceLocal flag
 * given at construction.
 */
package com.obdaro.android.mln.content;

import android.content.SharedPreferences;

import com.obdaro.android.common.rcs.ResourceManager;
import com.obdaro.android.common.rcs.ResourceResponse;
import com.obdaro.android.mln.content.warden.NavigationUpdate;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

public abstract class NavigationalUpdateRequester implements Callable<NavigationUpdate> {
		protected final ResourceManager mResourceManager;
		protected final SharedPreferences mPreferences;
		protected final boolean mForceLocal;
	public NavigationalUpdateRequester(
			ResourceManager resourceManager,
			SharedPreferences preferences, boolean forceLocal) {
		mResourceManager = Preconditions.checkNotNull(resourceManager);
		mPreferences = Preconditions.checkNotNull(preferences);
		mForceLocal = forceLocal;
	}
	
	@Override public NavigationUpdate call() throws Exception {
		return (!mForceLocal) ? doRemoteSync() : doLocalSync();
	}
	
	/**
	 * Reads whatever file the resource manager returns for the save name, making no remote
	 * request. The opened stream is handed to the builder and is not closed here.
	 */
	public NavigationUpdate doLocalSync() throws Exception {
		File localFile = mResourceManager.getFileFromSave(getSaveFileName());
		NavigationUpdate.Builder update = NavigationUpdate.builder();
		update.remoteCheckFailed(false); //We aren't checking remotely
		includeIndexInUpdate(update, new FileInputStream(localFile));
		return update.build();
	}
	public NavigationUpdate doRemoteSync() throws Exception {
		NavigationUpdate.Builder update = NavigationUpdate.builder();
		
		ResourceResponse respone = ContentProcessor.preformResourceRequest(mResourceManager, getIndexUrl());
		// On an error response the update carries only the failed flag and no index stream.
		if (respone.hadError()) {
			//note, we didn't make an update
			update.remoteCheckFailed(true);
			
		} else {
			update.remoteCheckFailed(false);
			final String chxsum = respone.getChecksum();
			// A checksum that is not on record means the index changed. Older saves under this
			// name are removed first, then the response is written out, and the update reads from
			// the new file rather than from the response.
			if (!mResourceManager.checkFor(getSaveFileName(), chxsum)) {
				final String fileName = getSaveFileName();
				//We don't have current cagegories, we have to save them
				mResourceManager.removeAll(fileName);
				File localFile = mResourceManager.save(respone, fileName);

				//Act like we have just downloaded those categories.
				includeIndexInUpdate(update,new FileInputStream(localFile));
			} else {
				//We already have the current categories. Use this resposnes 
				// results
				includeIndexInUpdate(update, respone.getInputStream());
			}
		}
		return update.build();
	}
	protected abstract String getIndexUrl();
	
	protected abstract void includeIndexInUpdate(NavigationUpdate.Builder update, InputStream stream);
	
	protected abstract String getSaveFileName();
	
}
