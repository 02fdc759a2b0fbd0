/*
 * Makes one blocking ad request and returns its first ad, if there is one. call collects request
 * parameters from the advisor, takes the detected location and the ad type, and asks
 * AdagogoAdRequest for a response. If the response was filled, its first ad is wrapped in an
 * Optional. call then notifies the callback itself, on whatever thread ran it, and returns the
 * same Optional so callers can also read the result from a Future.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;

public class AdagogoRequestCallable implements
		Callable<Optional<AdagogoAd>>
{
	private static final String TAG = AdagogoRequestCallable.class
			.getSimpleName();

	private final WeakReference<AdagogoRequestCallback> wCallback;
	private final WeakReference<Context> wContext;
	private final WeakReference<AdAdvisor> wAdvisor;

	private final AdagogoAdType mAdType;

	public AdagogoRequestCallable(Context context,
			AdAdvisor advisor, AdagogoAdType adType,
			AdagogoRequestCallback callback)
	{

		this.wContext = new WeakReference<Context>(context);
		this.wAdvisor = new WeakReference<AdAdvisor>(advisor);
		this.wCallback = new WeakReference<AdagogoRequestCallback>(
				callback);
		this.mAdType = adType;
	}

	public <T extends Context & AdAdvisor & AdagogoRequestCallback> AdagogoRequestCallable(
			T parent, AdagogoAdType adType)
	{
		this.wContext = new WeakReference<Context>(parent);
		this.wAdvisor = new WeakReference<AdAdvisor>(parent);
		this.wCallback = new WeakReference<AdagogoRequestCallback>(parent);
		this.mAdType = adType;
	}

	@Override
	public Optional<AdagogoAd> call()
			throws Exception
	{
		Optional<AdagogoAd> adagogoAdOptional = Optional.absent();
		Context context = wContext.get();

		if (context != null)
		{
			AdAdvisor advisor = wAdvisor.get();
			try
			{
				Map<String, String> advice;
				// A missing advisor gives an empty parameter map instead of failing the request.
				if (advisor != null)
				{
					advice = advisor.getAdRequestParams();
				}
				else
				{
					advice = ImmutableMap.of();
				}

				Location loc = MobileLocalNews.getDetectedLocation();

				AdagogoAdRequest request = AdagogoAdRequest
						.createRequest(mAdType, advice, loc);
				AdagogoAdResponse response = request.getResponse(context);
				if (response.wasFilled())
				{
					// Only the first ad is kept, even if the response carries more.
					adagogoAdOptional = Optional.of(response.getAds().get(0));
				}
			}
			catch (Throwable t)
			{
				// Any throwable, including an empty ad list in a filled response, is logged at
				// debug level and leaves the result absent.
				Log.d(TAG, "No ads received", t);
			}
		}

		// A live callback is told the outcome even when the context was already gone; in that case
		// it gets onNoAdsReceived.
		AdagogoRequestCallback callback = wCallback.get();

		if (callback != null)
		{
			if (adagogoAdOptional.isPresent())
				callback.onAdsReceived(adagogoAdOptional.get());
			else
				callback.onNoAdsReceived();
		}
		return adagogoAdOptional;
	}
}
