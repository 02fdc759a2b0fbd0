// Stand-in for the AdMarvel SDK's cache task that needs the app's context: CacheManager creates it with
// the context and runs it on start(). It deletes tracker files older than ten days from the app's own
// tracker directory, as CacheCleanupTask does for the one on external storage.
package com.admarvel.android.cache;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;

public class ContextTask extends AsyncTask<Object, Object, Object>
{
	private static final long MAX_AGE_MILLIS = 1000L * 60L * 60L * 24L * 10;

	private final WeakReference<Context> wContext;

	public ContextTask(final Context context)
	{
		wContext = new WeakReference<Context>(context);
	}

	@Override
	protected Object doInBackground(final Object... nothing)
	{
		final Context context = wContext.get();
		if (context != null)
		{
			final File trackerDir = new File(context.getFilesDir(), UrlTokens.encodeToken("adm_tracker_dir"));
			final File[] files = trackerDir.listFiles();
			if (files != null)
			{
				for (final File file : files)
				{
					if (System.currentTimeMillis() - file.lastModified() > MAX_AGE_MILLIS)
					{
						file.delete();
					}
				}
			}
		}
		return null;
	}
}
