/*
 * Fetches one ad off the UI thread and hands it to a callback on the UI thread. doInBackground
 * runs an AdagogoRequestCallable through a same-thread executor, so the request runs synchronously
 * on the task's background thread. onPostExecute then calls either onAdsReceived or
 * onNoAdsReceived. The context, advisor and callback are held weakly, so a finished owner is not
 * kept alive; it simply receives no callback.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.os.AsyncTask;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.MoreExecutors;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class AdagogoRequestAsyncTask extends
		AsyncTask<Void, Void, Optional<AdagogoAd>>
{
	private final WeakReference<AdagogoRequestCallback> wAdagogoRequestCallback;
	private final WeakReference<Context> wContext;
	private final WeakReference<AdAdvisor> wAdvisor;

	/**
	 * Runs submitted work at once on the calling thread, so futureAds.get() below has its result
	 * without waiting on another thread.
	 */
	private final ExecutorService executor = MoreExecutors
			.sameThreadExecutor();

	private final AdagogoAdType mAdType;

	public AdagogoRequestAsyncTask(Context context,
			AdAdvisor advisor, AdagogoAdType adType,
			AdagogoRequestCallback callback)
	{
		Preconditions.checkNotNull(context);
		Preconditions.checkNotNull(adType);

		this.wContext = new WeakReference<Context>(context);
		this.wAdvisor = new WeakReference<AdAdvisor>(advisor);

		this.wAdagogoRequestCallback = new WeakReference<AdagogoRequestCallback>(
				callback);
		this.mAdType = adType;
	}

	/**
	 * Constructor for a parent that is itself the context, the advisor and the callback. It is
	 * referenced three times, each weakly.
	 */
	public <T extends Context & AdAdvisor & AdagogoRequestCallback> AdagogoRequestAsyncTask(
			T parent, AdagogoAdType adType)
	{
		Preconditions.checkNotNull(parent);
		Preconditions.checkNotNull(adType);

		this.wContext = new WeakReference<Context>(parent);
		this.wAdvisor = new WeakReference<AdAdvisor>(parent);

		this.wAdagogoRequestCallback = new WeakReference<AdagogoRequestCallback>(
				parent);
		this.mAdType = adType;
	}

	@Override
	protected Optional<AdagogoAd> doInBackground(Void... params)
	{
		Optional<AdagogoAd> oAd = Optional.absent();
		Context context = wContext.get();

		if (context != null)
		{
			// The callable gets a null callback so it does not notify from the background thread;
			// notification happens only in onPostExecute. A collected advisor is passed as null,
			// and the callable then uses an empty parameter map.
			AdagogoRequestCallable callable = new AdagogoRequestCallable(
					context, wAdvisor.get(), mAdType, null);
			Future<Optional<AdagogoAd>> futureAds = executor
					.submit(callable);
			try
			{
				oAd = futureAds.get();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// An exception or a missing context leaves the result absent, which reaches the callback
		// as onNoAdsReceived.
		return oAd;
	}

	@Override
	protected void onPostExecute(Optional<AdagogoAd> result)
	{
		super.onPostExecute(result);
		AdagogoRequestCallback callback = wAdagogoRequestCallback.get();

		if (callback != null)
		{
			if (result.isPresent())
				callback.onAdsReceived(result.get());
			else
				callback.onNoAdsReceived();
		}
	}
}
