/*
 * Runs on a background thread to prune stale files from an external-storage directory named
 * through UrlTokens.encodeToken, returning null and printing any failure.
 */
package com.admarvel.android.cache;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

/**
 * Deletes files older than ten days from the tracker directory on external storage, on a background thread.
 */
public class CacheCleanupTask extends AsyncTask<Object, Object, Object>
{
	/**
	 * Ten days in milliseconds, 864,000,000; the long first factor keeps the whole product in long
	 * arithmetic.
	 */
	private static long maxAgeMillis = 1000l * 60l * 60l * 24l * 10;

	@Override
	protected Object doInBackground(final Object... nothing)
	{
		try
		{
			if ("mounted".equals(Environment.getExternalStorageState()))
			{
				final File trackerDir = new File(Environment.getExternalStorageDirectory(), "/"
						+ UrlTokens.encodeToken("adm_tracker_dir"));
				if (trackerDir.exists())
				{
					for (final File file : trackerDir.listFiles())
					{
						final long age = System.currentTimeMillis() - file.lastModified();

						// Strictly greater, so a file exactly ten days old is kept.
						if (age > maxAgeMillis)
						{
							file.delete();
						}
					}
				}
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}
}
