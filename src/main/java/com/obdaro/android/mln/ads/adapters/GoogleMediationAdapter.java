/*
 * Adapts a Google Mobile Ads banner to the mediation framework's BannerClientAdapter contract,
 * moving through UNCONFIGURED, UNINITIALIZED, READY and BUSY states. initialize reads the ad unit
 * id and rotation length from shared preferences and asks MediatorFactory for a GmAdAdapter
 * wrapper. makeAdRequest then returns a Callable that attaches targeting, loads the ad on the UI
 * thread and blocks until a listener callback arrives or a timeout passes. The latest request
 * advice is kept in mRequestAdviceCopy and shared with the metric code, which logs impressions and
 * clicks for the detected ad network when the fill option enables backfill metrics.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.common.views.ViewUtils;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.adapters.BaseClientAdapter;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdType;
import com.obdaro.android.mln.ads.adagogo.MLNMetricServiceUtils;
import com.obdaro.android.mln.ads.mediation.MediatorFactory;
import com.obdaro.android.mln.ads.mediation.MediatorId;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class GoogleMediationAdapter implements BannerClientAdapter {

    /**
     * Thin wrapper over a Google ad view: makeAdRequest calls attachMediationTargeting first, then
     * setAdListener and loadAdRequest together on the UI thread, and getAdView is read both for
     * display and for network detection.
     */
    public static interface GmAdAdapter {

        void attachMediationTargeting(List<NetworkExtras> networkExtras, Location location);

        void loadAdRequest();

        void setAdListener(AdListener newListener);

        View getAdView();
    }

    private static final int DEFAULT_ROTATION_LENGTH = 15;
    private static final String TAG = GoogleMediationAdapter.class.getSimpleName();
    private static final String DEBUG_PREFIX = "Google-";

    /**
     * Starts UNCONFIGURED; configure moves it to UNINITIALIZED, initialize to READY (or BUSY with
     * no ad id), makeAdRequest to BUSY until its Callable finishes, and destroy back to
     * UNCONFIGURED.
     */
    private BaseClientAdapter.AdapterState mState = BaseClientAdapter.AdapterState.UNCONFIGURED;
    private GmAdAdapter mMediatorAdaptor = null;
    /**
     * Weak, so the adapter does not keep the Activity alive; the request and metric code check for
     * null before using it.
     */
    private WeakReference<Activity> wActivity = null;
    private String mAdId = null;
    private boolean mRecordMetrics;

    /**
     * Snapshot of the advice from the most recent makeAdRequest; the Callable reads this field
     * when it runs, and recordMetric takes the category ids from it.
     */
    private ImmutableMap<String, String> mRequestAdviceCopy = ImmutableMap.of();

    /**
     * Defaults to 15 and is replaced in initialize by the BACKFILL_ROTATION_LENGTH_INT preference,
     * which itself falls back to 15.
     */
    private int mDisplayInterval = DEFAULT_ROTATION_LENGTH;

    @Override
    public void configure() {
        mState = BaseClientAdapter.AdapterState.UNINITIALIZED;
    }

    @Override
    public void destroy() {
        mState = BaseClientAdapter.AdapterState.UNCONFIGURED;
    }

    @Override
    public View getAdView() {
        return mMediatorAdaptor.getAdView();
    }

    /**
     * Builds a tag capped at 40 characters: the prefix, the network name plus "-", then the ad id
     * cut to fit. With no detected network the name part is just "-", so idLen is 40 - 7 - 1 = 32
     * and only the first 32 characters of the id are kept; a null id shows as "NoID".
     */
    @Override
    public String getDebugId() {
        StringBuffer tag = new StringBuffer(DEBUG_PREFIX);
        String adIdToShow = Objects.firstNonNull(mAdId, "NoID");
        String networkName = getActiveNetworkName() + "-";
        tag.append(networkName);
        int idLen = 40 - DEBUG_PREFIX.length() - networkName.length();
        if (adIdToShow.length() > idLen) {
            tag.append(adIdToShow.substring(0, idLen));
        } else {
            tag.append(adIdToShow);
        }
        return tag.toString();
    }

    /**
     * Returns "" when there is no mediator yet, when its view is not a ViewGroup, or when no
     * AdNetworkType matches the snapshot of the view hierarchy.
     */
    @Override
    public String getActiveNetworkName() {
        View mediatedView = mMediatorAdaptor == null ? null : mMediatorAdaptor.getAdView();
        String result = "";
        if (mediatedView instanceof ViewGroup) {
            ViewGroup adGrp = (ViewGroup) mediatedView;
            ImmutableSetMultimap<String, View> candidateViewClassesMap = ViewUtils.getViewHeirarchySnapshot(adGrp);
            AdNetworkType network = AdNetworkType.getAdNetworkTypeFromView(candidateViewClassesMap);
            if (network != null) {
                result = network.toString();
            }
        }
        return result;
    }

    @Override
    public String getDescription() {
        return "Google Mediation Adapter";
    }

    @Override
    public int getDisplayInterval() {
        return mDisplayInterval;
    }

    @Override
    public BaseClientAdapter.AdapterState getState() {
        return mState;
    }

    /**
     * Must run before makeAdRequest, which dereferences the wActivity and mMediatorAdaptor values
     * set here.
     */
    @Override
    public void initialize(Activity activity) {
        Preconditions.checkNotNull(activity);
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(activity);
        AdNetworkFillOption adOpt = AppSettings.getAdOption(activity);
        // DFP_ONLY reads the DFP ad unit id; every other fill option reads the banner mediation
        // id.
        if (AdNetworkFillOption.DFP_ONLY.equals(adOpt)) {
            mAdId = prefs.getString(AppSettings.DFP_AD_UNIT_ID, null);
        } else {
            mAdId = prefs.getString(AppSettings.BANNER_MEDIATION_ID_ANDROID, null);
        }
        Log.i(TAG, "App Ad Id is " + mAdId);

        // Check for a debug ad ID set in the tester settings
        final String overrideAdId = prefs.getString(AdvancedSettingsFragment.PREFS_TESTER_SELECT_AD_ID, null);
        // A tester-selected id replaces whichever id was chosen above, even when that id was null.
        if (overrideAdId != null) {
            Log.i(TAG, String.format("Overriding App Ad Id %s with debug Ad Id %s", mAdId, overrideAdId));
            mAdId = overrideAdId;
        }
        mDisplayInterval = prefs.getInt(AppSettings.BACKFILL_ROTATION_LENGTH_INT, DEFAULT_ROTATION_LENGTH);
        mRecordMetrics = adOpt.enableBackfillMetrics();

        wActivity = new WeakReference<Activity>(activity);
        // Without an ad id no mediator is created, mMediatorAdaptor stays null and the state
        // becomes BUSY rather than READY.
        if (mAdId == null) {
            mState = BaseClientAdapter.AdapterState.BUSY;
        } else {
            MediatorId mediId = new MediatorId(mAdId);
            mMediatorAdaptor = MediatorFactory.getMediatorForId(activity, mediId, AdSize.BANNER);
            mState = BaseClientAdapter.AdapterState.READY;
        }

    }

    @Override
    public Callable<BaseClientAdapter.AdResponse> makeAdRequest(Map<String, String> advice, final Location location) {
        Preconditions.checkNotNull(advice);
        // Marked BUSY at once, before the Callable runs; the Callable sets READY again after its
        // wait.
        mState = BaseClientAdapter.AdapterState.BUSY;
        // The Activity is resolved once here and captured by the Callable; if it is already gone,
        // call() returns ERROR without touching the mediator.
        final Activity activity = wActivity.get();

        mRequestAdviceCopy = ImmutableMap.copyOf(advice);

        Callable<BaseClientAdapter.AdResponse> callable = new Callable<BaseClientAdapter.AdResponse>() {

            @Override
            public BaseClientAdapter.AdResponse call() throws Exception {
                final BaseClientAdapter.AdResponse response;
                if (activity == null) {
                    response = BaseClientAdapter.AdResponse.ERROR;
                } else {
                    Map<String, String> requestAdvice = ImmutableMap.copyOf(mRequestAdviceCopy);
                    List<NetworkExtras> networkExtras = GoogleAdRequestUtils.getMediationExtras(activity, requestAdvice);
                    mMediatorAdaptor.attachMediationTargeting(networkExtras, location);
                    // Released by whichever listener callback fires first. The result holder
                    // starts as NOT_FILLED, so a wait that ends without any callback reports
                    // NOT_FILLED.
                    final CountDownLatch latch = new CountDownLatch(1);
                    final AtomicReference<BaseClientAdapter.AdResponse> requestResponse =
                            new AtomicReference<BaseClientAdapter.AdResponse>(BaseClientAdapter.AdResponse.NOT_FILLED);

                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // Listener registration and loadAdRequest happen together on the main
                            // thread, so the new listener is in place before the load starts.
                            com.obdaro.android.tools.data.Preconditions.checkOnMainThread();
                            mMediatorAdaptor.setAdListener(new AdListener() {
                                public void onAdFailedToLoad(int errorCode) {
                                    super.onAdFailedToLoad(errorCode);
                                    Log.d(TAG, "failed to receive ad:" + errorCode);
                                    requestResponse.set(BaseClientAdapter.AdResponse.NOT_FILLED);
                                    latch.countDown();
                                };

                                // Opening the ad counts as a click for metrics.
                                public void onAdOpened() {
                                    super.onAdOpened();
                                    recordClick();
                                };

                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                    Log.d(TAG, "received ad");
                                    requestResponse.set(BaseClientAdapter.AdResponse.FILLED);
                                    latch.countDown();
                                };
                            });
                            mMediatorAdaptor.loadAdRequest();
                        }
                    };
                    activity.runOnUiThread(r);

                    try {
                        // Blocks this thread for up to 10,000 ms. The boolean result is ignored,
                        // so a timeout leaves the response at NOT_FILLED, while an interrupt sets
                        // ERROR.
                        latch.await(10000L, TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                        Log.d(TAG, "request timedout waiting for loadAdRequest", e);
                        requestResponse.set(BaseClientAdapter.AdResponse.ERROR);
                    }
                    mState = BaseClientAdapter.AdapterState.READY;
                    response = Objects.firstNonNull(requestResponse.get(), BaseClientAdapter.AdResponse.NOT_FILLED);
                }
                return response;
            }
        };

        return callable;
    }

    /**
     * Logs an impression metric only when initialize found backfill metrics enabled for the fill
     * option.
     */
    @Override
    public void onImpression() {
        if (mRecordMetrics) {
            Log.d(TAG, "onImpression");
            recordMetric(false);
        }
    }

    private void recordClick() {
        if (mRecordMetrics) {
            Log.d(TAG, "recordClick");
            recordMetric(true);
        }
    }

    /**
     * Classifies the placement from the last request advice and sends a click or success metric
     * for the network detected in the ad view. Nothing is sent when the Activity is gone, the view
     * is not a ViewGroup, or no network matches.
     */
    private void recordMetric(boolean wasClicked) {
        Activity activity = wActivity.get();

        if (activity == null) {
            // Activity is gone, nothing to log
            return;

        } else {

            // Missing ids default to "-1", which never counts as the front page.
            String catId = Objects.firstNonNull(mRequestAdviceCopy.get(MLNAdvice.CATEGORY_ID), "-1");
            String subcatId = Objects.firstNonNull(mRequestAdviceCopy.get(MLNAdvice.SUBCATEGORY_ID), "-1");

            // Front page only when both ids are "0": catId "0" with subcatId "12" gives
            // RETINA_BANNER, while "0" and "0" gives MOBILE_FRONT_BANNER.
            boolean isFrontPage = true;
            if (!"0".equals(catId) || !"0".equals(subcatId)) {
                isFrontPage = false;
            }

            AdagogoAdType type;
            if (isFrontPage) {
                type = AdagogoAdType.MOBILE_FRONT_BANNER;
            } else {
                type = AdagogoAdType.RETINA_BANNER;
            }

            View view = mMediatorAdaptor.getAdView();

            if (view instanceof ViewGroup) {

                ViewGroup adGrp = (ViewGroup) view;
                ImmutableSetMultimap<String, View> candidateViewClassesMap = ViewUtils.getViewHeirarchySnapshot(adGrp);
                AdNetworkType network = AdNetworkType.getAdNetworkTypeFromView(candidateViewClassesMap);
                if (network != null) {
                    if (wasClicked) {
                        Log.d(TAG, "Received click for " + network + " ad. Sending metric.");
                        MLNMetricServiceUtils.logClick(adGrp.getContext(), network, type, catId, subcatId);
                    } else {
                        Log.d(TAG, "Received impression for " + network + " ad. Sending metric.");
                        MLNMetricServiceUtils.logSuccess(adGrp.getContext(), network, type, catId, subcatId);
                    }
                }
            }
        }
    }

}
