package com.admarvel.android.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

/**
 * Starts the cleanup of old tracker files and holds the task that is run by {@link #start()}.
 * 
 */
public class CacheManager
{
	/**
	 * The task created with the context, executed by {@link #start()}.
	 */
	private final ContextTask worker;

	public CacheManager(final Context context)
	{
		super();

		worker = new ContextTask(context);

		// executeOnExecutor exists only from API 11. new Handler() needs a Looper on the calling
		// thread, otherwise it throws.
		if (sdkVersion() >= 11)
		{
			final Handler handler = new Handler();
			final Runnable runWorker = new CleanupRunnable();
			handler.post(runWorker);
		}
		else
		{
			new CacheCleanupTask().execute((Object) null);
		}
	}

	public static int sdkVersion()
	{
		if (Build.VERSION.RELEASE.contains("1.5"))
		{
			return 3;
		}
		return BuildInfo.sdkInt();
	}

	/**
	 * Executes the task created in the constructor.
	 * 
	 */
	public void start()
	{
		// An AsyncTask runs only once, so a second start() throws IllegalStateException.
		worker.execute((Object) null);
	}

	private class CleanupRunnable implements Runnable
	{
		@Override
		public void run()
		{
			new CacheCleanupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object) null);
		}
	}

}
