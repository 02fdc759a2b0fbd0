/*
 * Reports ad impressions and clicks to metric services whose base URLs are read from shared
 * preferences. Each public log method wraps its work in a Runnable and submits it to the
 * application's shared executor. When the Runnable runs, it builds the URL, fills the ad's ids
 * into its placeholder tokens and sends it. The same event is also logged to the debug log right
 * away on the calling thread. Both private URL builders start from getUrlWithBaseMetrics, which
 * passes the stored base URL to getBaseMetricUrl before the ad-specific tokens are replaced.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.mln.ads.adagogo.cta.AdagogoCallToActionType;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.debug.MetricsDebug;
import com.obdaro.android.mln.settings.AppSettings;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.concurrent.ExecutorService;

public class AdagogoMetricServiceUtils
{
	private static ModifiableURL getAdagogoAdImpressionUrl(Context context,
			AdagogoAd ad) throws MalformedURLException
	{
		ModifiableURL url = getUrlWithBaseMetrics(context, AppSettings.MLN_AD_IMPRESSION_SERVICE);
		url.replaceFirstMatchingValue("_CATEGORY_ID_", ad.getCatId());
		url.replaceFirstMatchingValue("_SUBCATEGORY_ID_", ad.getSubcatId());
		url.replaceFirstMatchingValue("_AD_ID_", ad.getId());
		url.replaceFirstMatchingValue("_AD_TYPE_ID_", ad.getAdTypeId());
		return url;
	}

	private static ModifiableURL getAdagogoClickMetricUrl(Context context,
			AdagogoAd ad, AdagogoCallToActionType callToAction)
			throws MalformedURLException
	{
		ModifiableURL url = getUrlWithBaseMetrics(context, AppSettings.MLN_AD_CLICK_SERVICE);

		url.replaceFirstMatchingValue("_AD_ID_", ad.getId());
		url.replaceFirstMatchingValue("_AD_TYPE_ID_", ad.getAdTypeId());
		url.replaceFirstMatchingValue("_CATEGORY_ID_", ad.getCatId());
		url.replaceFirstMatchingValue("_SUBCATEGORY_ID_", ad.getSubcatId());

		// A null call to action is reported as a plain ad click, so the click type token is
		// replaced on both paths.
		if (callToAction != null)
		{
			url.replaceFirstMatchingValue("_CLICK_TYPE_ID_",
					Integer.toString(callToAction.getValue()));
		}
		else
		{
			url.replaceFirstMatchingValue("_CLICK_TYPE_ID_",
					Integer.toString(AdagogoCallToActionType.AD_CLICK
							.getValue()));
		}

		return url;
	}

	private static ModifiableURL getUrlWithBaseMetrics(Context context,
			String settingsKey) throws MalformedURLException
	{
		SharedPreferences prefs = MobileLocalNews
				.getSharedPreferences(context);
		// The settings key selects the impression or the click service; the fallback string is
		// used only when nothing is stored under that key.
		String baseMLNImpressionUrl = prefs.getString(settingsKey,
				"http://metrics.example/ad_imp.php");

		ModifiableURL url = MLNMetricServiceUtils.getBaseMetricUrl(context,
				baseMLNImpressionUrl);
		return url;
	}

	public static void logAdagogoClick(Context contextIn, final AdagogoAd ad,
			final AdagogoCallToActionType callToAction)
	{
		// The task captures only a weak reference, so a queued report does not keep the context
		// alive. If the context is collected before the task runs, nothing is sent.
		WeakReference<Context> wContext = new WeakReference<Context>(
				contextIn);
		final Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				Context context = wContext.get();
				if (context != null)
				{
					try
					{
						ModifiableURL url = getAdagogoClickMetricUrl(
								context, ad, callToAction);
						MLNMetricServiceUtils.sendMLNAdMetric(url);
					}
					catch (Exception e)
					{
						// Any failure, including a malformed URL, is printed and dropped inside
						// the task.
						e.printStackTrace();
					}
				}
			}
		};

		MobileLocalNews application = (MobileLocalNews) contextIn
				.getApplicationContext();
		ExecutorService execServ = application.getSharedExecutor();
		// Without a shared executor the report is not sent, but the debug log call below still
		// records the event.
		if (execServ != null)
		{
			execServ.submit(r);
		}

		MetricsDebug.logAdagogoClick(contextIn, ad, callToAction);
	}

	public static void logAdagogoImpression(Context contextIn,
			final AdagogoAd ad)
	{
		WeakReference<Context> wContext = new WeakReference<Context>(
				contextIn);
		final Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				Context context = wContext.get();
				if (context != null)
				{
					try
					{
						ModifiableURL url = getAdagogoAdImpressionUrl(
								context, ad);
						MLNMetricServiceUtils.sendMLNAdMetric(url);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		};

		MobileLocalNews application = (MobileLocalNews) contextIn
				.getApplicationContext();
		ExecutorService execServ = application.getSharedExecutor();
		if (execServ != null)
		{
			execServ.submit(r);
		}
		// Runs on the caller's thread immediately, before or while the queued report runs.
		MetricsDebug.logAdagogoImpression(contextIn, ad);
	}
}
