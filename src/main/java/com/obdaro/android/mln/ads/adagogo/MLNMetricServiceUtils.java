/*
 * Reports ad-network click, failure and success events to a metrics web service by building a GET
 * URL and requesting it on the application's shared executor. logClick, logFailure and logSuccess
 * each pass a status to logAdMetric and also notify MetricsDebug. The queued task calls
 * getMLNAdMetricUrl, which reads the endpoint template from shared preferences, adds app, phone,
 * location and run data through getBaseMetricUrl, and fills the network, status, timestamp and MD5
 * signature placeholders. The task then fills the ad-specific placeholders, and sendMLNAdMetric
 * makes the request; nothing is returned to callers.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.debug.MetricsDebug;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.tools.data.NetworkUtils;
import com.obdaro.android.tools.data.StringUtils;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.concurrent.ExecutorService;

public class MLNMetricServiceUtils {

    /**
     * Last part of the MD5 input in getMLNAdMetricUrl; changing it changes every signature sent.
     */
    private static final String SALT = "YOUR_AD_METRIC_SALT";

    /**
     * Each constant carries the lowercase string that is written to _AD_STATUS_ and hashed; for
     * example, STATUS_CLICKED sends "clicked".
     */
    public enum AdMetricStatus {
        STATUS_REQUESTED("requested"),
        STATUS_SUCCESS("success"),
        STATUS_CLICKED("clicked"),
        STATUS_FAILED("failed"),
        STATUS_ERROR("error");

        private String value;

        private AdMetricStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Any parse failure surfaces as MalformedURLException, so callers get either a fully decorated
     * URL or no URL at all.
     */
    static ModifiableURL getBaseMetricUrl(Context ctx, String baseMetricUrl) throws MalformedURLException {
        final ModifiableURL url = ModifiableURL.parse(baseMetricUrl);
        AppDataUtils.applyAppAndPhoneData(ctx, url);
        AppDataUtils.applyLocationData(url);
        AppDataUtils.applyRunData(url, ctx);

        return url;
    }

    static ModifiableURL getMLNAdMetricUrl(Context ctx,
                                           AdNetworkType adNetwork, AdMetricStatus status) throws MalformedURLException {
        final SharedPreferences sharedPrefs = MobileLocalNews
                .getSharedPreferences(ctx);

        // The built-in endpoint is used only when the preference key is absent; a stored value
        // replaces it entirely.
        final String baseMLNMetricUrl = sharedPrefs.getString(AppSettings.AD_METRICS_WEBSERVICE_URL,
                "http://stats.example/ad_metrics.php");

        final ModifiableURL url = getBaseMetricUrl(ctx, baseMLNMetricUrl);

        final MLNSession session = MLNSession.getExistingInstance(ctx);

        final String runId = session.getSessionId();
        final String adNetworkId = adNetwork.getValue();
        // One timestamp feeds both the hash and _TIMESTAMP_, so the two always agree.
        final long timestamp = System.currentTimeMillis();

        // request signature checked by the metrics endpoint
        final String hash = StringUtils.md5(runId + adNetworkId
                + status.getValue() + timestamp + SALT);

        // The network id and status written here are the same strings that went into the hash
        // above.
        url.replaceFirstMatchingValue("_AD_NETWORK_ID_", adNetworkId);

        url.replaceFirstMatchingValue("_AD_STATUS_", status.getValue());

        url.replaceFirstMatchingValue("_TIMESTAMP_",
                Long.toString(timestamp));

        url.replaceFirstMatchingValue("_AD_HASH_", hash);

        return url;
    }

    /**
     * Moves the network request off the caller's thread; the Runnable captures all arguments. If
     * the shared executor is null, nothing is queued and the event is dropped. The ad id and the
     * click type are always sent as -1.
     */
    private static void logAdMetric(final Context ctx,
                                    final AdNetworkType adNetwork, final AdMetricStatus status,
                                    final AdagogoAdType adType, final String categoryId, final String subcategoryId) {
        final Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    final ModifiableURL url = getMLNAdMetricUrl(ctx, adNetwork, status);

                    if (url != null) {

                        url.replaceFirstMatchingValue("_AD_ID_", "-1");

                        url.replaceFirstMatchingValue("_CLICK_TYPE_ID_", "-1");

                        url.replaceFirstMatchingValue("_AD_TYPE_ID_", adType.getId());

                        url.replaceFirstMatchingValue("_CATEGORY_ID_", categoryId);
                        url.replaceFirstMatchingValue("_SUBCATEGORY_ID_", subcategoryId);

                        sendMLNAdMetric(url);
                    }
                } catch (MalformedURLException e) {
                    // Only a bad endpoint URL reaches this point; the event is logged and dropped.
                    e.printStackTrace();
                    Log.d("MLNAdMetrics", "FAILED to send: Ad Metric");
                }
            }
        };

        // The application object must be a MobileLocalNews; any other type throws
        // ClassCastException on the caller's thread.
        final ExecutorService execServ = ((MobileLocalNews) ctx
                .getApplicationContext()).getSharedExecutor();

        if (execServ != null) {
            execServ.submit(r);
        }

    }

    /**
     * Queues the remote metric, then reports the same arguments to MetricsDebug; logFailure and
     * logSuccess follow the same pattern.
     */
    public static void logClick(Context ctx, final AdNetworkType adNetwork,
                                AdagogoAdType adType, String categoryId, String subcategoryId) {

        MLNMetricServiceUtils.logAdMetric(ctx, adNetwork,
                AdMetricStatus.STATUS_CLICKED, adType, categoryId, subcategoryId);
        MetricsDebug.logBackfillClick(ctx, adNetwork, adType, categoryId, subcategoryId);

    }

    public static void logFailure(Context ctx, final AdNetworkType adNetwork,
                                  AdagogoAdType adType, String categoryId, String subcategoryId) {

        MLNMetricServiceUtils.logAdMetric(ctx, adNetwork,
                AdMetricStatus.STATUS_FAILED, adType, categoryId, subcategoryId);
        MetricsDebug.logBackfillFailure(ctx, adNetwork, adType, categoryId, subcategoryId);
    }

    public static void logSuccess(Context ctx, final AdNetworkType adNetwork,
                                  AdagogoAdType adType, String categoryId, String subcategoryId) {

        MLNMetricServiceUtils.logAdMetric(ctx, adNetwork,
                AdMetricStatus.STATUS_SUCCESS, adType, categoryId, subcategoryId);
        MetricsDebug.logBackfillSuccess(ctx, adNetwork, adType, categoryId, subcategoryId);
    }

    /**
     * getResponseCode forces the request to go out and waits for a reply, whose code is ignored.
     * Any Throwable is swallowed, and the finally block closes whatever connection was obtained.
     */
    static void sendMLNAdMetric(final ModifiableURL url) {
        HttpURLConnection urlCon = null;

        try {
            urlCon = NetworkUtils.getHttpConnection(url);
            urlCon.getResponseCode();
        } catch (final Throwable swallow) {
			/* ignore */
        } finally {
            NetworkUtils.closeHttpConnectionQuietly(urlCon);
        }

    }

}
