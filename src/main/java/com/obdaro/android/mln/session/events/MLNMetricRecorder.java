/*
 * Sends usage metrics as HTTP GET requests whose URLs come from templates stored in shared
 * preferences. Starting a session queues a SessionSubmitter, which fills in app and phone data,
 * the session id and the previous run's id, length and position. Each BaseMLNEvent that arrives
 * while a context is available queues an MLNEventRecordCallable, which fills in app data, device
 * location and the event's own fields. Both tasks run on the application's shared executor, so
 * callers never wait on the network. Both log and swallow any failure and return -1 as their
 * status.
 */
package com.obdaro.android.mln.session.events;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.tools.data.NetworkUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.joda.time.Duration;

public class MLNMetricRecorder extends BaseEventRecorder {
	private Object contextLock = new Object();

	@Override
	public void onEvent(Event event) {
		// Only one onEvent call runs at a time. An event that is not a BaseMLNEvent, or one that
		// arrives when getContext() yields nothing, is dropped without a request.
		synchronized (contextLock) {
			if (event instanceof BaseMLNEvent) {
				Optional<Context> option = getContext();
				if (option.isPresent()) {
					Context context = option.get();
					MLNEventRecordCallable callable = new MLNEventRecordCallable(context, (MLNEvent) event);
					// The application context is cast to MobileLocalNews to reach the shared
					// executor. The returned future is discarded, so the status code is never seen
					// by this caller.
					ExecutorService execServ = ((MobileLocalNews) context.getApplicationContext()).getSharedExecutor();
					execServ.submit(callable);
				}
			}
		}
	}

	@Override
	public void startSession(Context context, String appName, String appVersion, ReadableSessionInfo info) {
		// The superclass setup runs first. A missing RN_METRICS_WEBSERVICE_URL setting then throws
		// IllegalArgumentException before any request is queued.
		super.startSession(context, appName, appVersion, info);
		String baseUrl = MobileLocalNews.getSharedPreferences(context).getString(
				AppSettings.RN_METRICS_WEBSERVICE_URL,
				null);
		if (baseUrl == null) {
			throw new IllegalArgumentException("Cannot send metric to null webservice");
		}

		SessionSubmitter submitter = new SessionSubmitter(context, baseUrl, info);
		ExecutorService execServ = ((MobileLocalNews) context.getApplicationContext()).getSharedExecutor();
		execServ.submit(submitter);
	}

	/**
	 * Holds the context only weakly, so a queued request does not keep it alive. Its result is the
	 * HTTP status or -1.
	 */
	private static class SessionSubmitter implements Callable<Integer> {
		private static final String TAG = SessionSubmitter.class.getSimpleName();

		String mBaseUrl = null;
		ReadableSessionInfo mNewInfo = null;
		private final WeakReference<Context> wContext;

		public SessionSubmitter(Context context, String baseUrl, ReadableSessionInfo newInfo) {
			mBaseUrl = baseUrl;
			mNewInfo = newInfo;
			wContext = new WeakReference<Context>(context);
		}

		@Override
		public Integer call() {
			// The result stays -1 if parsing, substitution or the request throws. Catching
			// Throwable keeps every error inside the task.
			Integer result = -1;

			try {
				ModifiableURL url = ModifiableURL.parse(mBaseUrl);
				replaceGenericParams(url, mNewInfo);
				int statusCode = NetworkUtils.getUrl(url);
				result = statusCode;

			} catch (Throwable t) {
				Log.d(TAG, "Could not send session: " + t);
			}
			return result;
		}

		/**
		 * Fills app and phone data first, then the current session id, then the previous session's
		 * fields. With no previous session, the sentinels -1, -1, -999 and -999 are sent instead.
		 */
		private void replaceGenericParams(ModifiableURL metricsUrl, ReadableSessionInfo newSession)
				throws UnsupportedEncodingException {
			Preconditions.checkNotNull(metricsUrl);
			// wContext.get() returns null once the context has been collected, and that null is
			// passed on as is.
			AppDataUtils.applyAppAndPhoneData(wContext.get(), metricsUrl);
			metricsUrl.replaceFirstMatchingValue("_RUN_ID_", newSession.getSessionId());
			ReadableSessionInfo old = newSession.getLastSession();
			if(old!=null) {
				double lat = old.getLatitude();
				double lng = old.getLongitude();
				Duration duration = old.getDuration();
				metricsUrl.replaceFirstMatchingValue("_LAST_RUN_ID_", old.getSessionId());
				// getStandardSeconds truncates, so a previous run of 90.7 seconds is sent as 90.
				metricsUrl.replaceFirstMatchingValue("_LAST_SECONDS_", Long.toString(duration.getStandardSeconds()));
				metricsUrl.replaceFirstMatchingValue("_LAST_LATITUDE_",Double.toString(lat));
				metricsUrl.replaceFirstMatchingValue("_LAST_LONGITUDE_",Double.toString(lng));
			} else {
				metricsUrl.replaceFirstMatchingValue("_LAST_RUN_ID_", "-1");
				metricsUrl.replaceFirstMatchingValue("_LAST_SECONDS_","-1");
				metricsUrl.replaceFirstMatchingValue("_LAST_LATITUDE_","-999");
				metricsUrl.replaceFirstMatchingValue("_LAST_LONGITUDE_","-999");
			}
		}
	}

	/**
	 * Reports one event. It keeps only the application context, weakly, and reads the URL template
	 * when it runs rather than when it is created.
	 */
	private static class MLNEventRecordCallable implements Callable<Integer> {
		private static final String TAG = MLNEventRecordCallable.class.getSimpleName();
		private WeakReference<Context> wContext = null;
		private MLNEvent mEvent = null;

		public MLNEventRecordCallable(Context context, MLNEvent event) {
			wContext = new WeakReference<Context>(context.getApplicationContext());
			mEvent = event;
		}

		@Override
		public Integer call() throws Exception {
			Context context = wContext.get();
			// If the context was collected before the task ran, nothing is sent and -1 is
			// returned.
			if (context == null) {
				return -1;
			}
			int statusCode = -1;
			try {
				String baseUrl = MobileLocalNews.getSharedPreferences(context).getString(
						AppSettings.MLN_METRICS_WEBSERVICE_URL,
						null);
				// A missing MLN_METRICS_WEBSERVICE_URL gives a null baseUrl. Any exception from
				// parsing or sending is caught below, leaving -1.
				ModifiableURL url = ModifiableURL.parse(baseUrl);
				replaceMLNParams(url);

				statusCode = NetworkUtils.getUrl(url);

			} catch (Throwable t) {
				Log.d(TAG, "mln metrics error: " + t);
			}
			return statusCode;
		}

		private void replaceMLNParams(ModifiableURL url) throws UnsupportedEncodingException {
			Preconditions.checkNotNull(url);
			AppDataUtils.applyAppAndPhoneData(wContext.get(), url);

			// -999 marks an unknown position. Through Double.toString it is sent as "-999.0",
			// unlike the plain "-999" string SessionSubmitter sends.
			Double lat = -999D, lng = -999D;
			Location loc = MobileLocalNews.getDetectedLocation();
			if (loc != null) {
				lat = loc.getLatitude();
				lng = loc.getLongitude();
			}
			url.replaceFirstMatchingValue("_LATITUDE_", lat.toString());
			url.replaceFirstMatchingValue("_LONGITUDE_", lng.toString());
			// Event fields are applied last, after the shared app and location values.
			mEvent.applyToUrl(url);
		}

	}
}
