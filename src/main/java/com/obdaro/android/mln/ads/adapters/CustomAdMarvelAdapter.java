/*
 * Bridges Google mediation banner requests to the AdMarvel SDK, for both the legacy com.google.ads
 * and the play-services custom event interfaces. Each requestBannerAd splits the pipe-separated
 * server parameter into a partner id and a site id, builds an AdMarvelView, initializes the SDK,
 * and wires a listener that forwards success or failure to the mediation listener. Targeting data
 * comes from the detected device location, the mediation request's birthday, gender and keywords,
 * and any Bundle or HashMap extra. All of it is merged into one map sent with the ad request.
 * Requests must come from the main thread, and destroy clears every reference the adapter holds.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.admarvel.android.ads.AdMarvelView;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.tools.data.Preconditions;
import com.google.ads.AdRequest;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.common.base.Joiner;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Implements both the play-services and the legacy CustomEventBanner interfaces, so one instance
 * can serve either mediation stack. The two requestBannerAd overloads differ mainly in their
 * listener types and in how the context arrives.
 */
public class CustomAdMarvelAdapter implements CustomEventBanner,
        com.google.ads.mediation.customevent.CustomEventBanner {

    public static final String TAG = CustomAdMarvelAdapter.class.getSimpleName();

    private static final String AD_SIZE_INTERSTITIAL = "INTERSTITIAL";
    private static final String AD_SIZE_BANNER = "BANNER";
    private static final String AD_SIZE_KEY = "adSize";
    private static final String GEOLOCATION_KEY = "GEOLOCATION";
    private static final String DOB_KEY = "DOB";
    private static final String GENDER_KEY = "GENDER";
    private static final String KEYWORDS = "KEYWORDS";
    private static final String POSTAL_CODE_KEY = "POSTAL_CODE";
    private static final String AGE_KEY = "AGE";

    private AdMarvelInterstitialAds mInterstitialAd;
    private AdMarvelAd mAd;
    private AdMarvelUtils.SDKAdNetwork mAdNetwork;
    private String mPublisherId;
    private WeakReference<Activity> mParent = new WeakReference<Activity>(null);
    private WeakReference<AdMarvelActivity> mActivity = new WeakReference<AdMarvelActivity>(null);
    private WeakReference<AdMarvelVideoActivity> mVideoActivity = new WeakReference<AdMarvelVideoActivity>(null);

    public CustomAdMarvelAdapter() {
        mInterstitialAd = null;
        mAd = null;
        mAdNetwork = null;
        mPublisherId = null;
    }

    /**
     * Builds the AdMarvel targeting map. request may be either flavour of MediationAdRequest; for
     * any other object only location, extras, postal code and size are added. Entries are written
     * in a fixed order and later puts win. Extras copied from the Bundle or HashMap can therefore
     * overwrite GEOLOCATION, DOB, GENDER or KEYWORDS, but POSTAL_CODE and adSize are written after
     * them and keep their values.
     */
    private Map<String, Object> convertAdMobTargetingInfo(Object request, Object extras, String size) {
        Map<String, Object> targettingInfo = new HashMap<String, Object>();

        final Location loc = MobileLocalNews.getDetectedLocation();
        if (loc != null) {
            // Latitude and longitude are joined with a comma using Double.toString, so 40.5 and
            // -74.0 become "40.5,-74.0".
            String latLng = Double.toString(loc.getLatitude()) + ","
                    + Double.toString(loc.getLongitude());
            targettingInfo.put(GEOLOCATION_KEY, latLng);
        }
        Date dob = null;
        // 0 means no gender is known; 1 and 2 are the male and female codes tested further down.
        int gender = 0;
        Set<String> keywords = null;
        if (request instanceof MediationAdRequest) {
            MediationAdRequest mediatedRequest = (MediationAdRequest) request;
            dob = mediatedRequest.getBirthday();
            keywords = mediatedRequest.getKeywords();

            // The legacy request exposes gender as an enum, so it is mapped onto the same 1 and 2
            // codes that the play-services request returns directly as an int.
            AdRequest.Gender rawGender = mediatedRequest.getGender();
            if (rawGender == AdRequest.Gender.FEMALE) {
                gender = 2;
            } else if (rawGender == AdRequest.Gender.MALE) {
                gender = 1;
            }

        } else if (request instanceof com.google.android.gms.ads.mediation.MediationAdRequest) {
            com.google.android.gms.ads.mediation.MediationAdRequest mediatedRequest
                    = (com.google.android.gms.ads.mediation.MediationAdRequest) request;
            dob = mediatedRequest.getBirthday();
            gender = mediatedRequest.getGender();
            keywords = mediatedRequest.getKeywords();
        }
        if (dob != null) {
            DateTime dobDt = new DateTime(dob);
            // Month and day are not zero-padded, so March 5, 1990 becomes "1990-3-5".
            targettingInfo.put(DOB_KEY, dobDt.getYear() + "-" + dobDt.getMonthOfYear() + "-" + dobDt.getDayOfMonth());
        }
        if (gender != 0) {
            // Any non-zero code other than 1 is reported as "f".
            targettingInfo.put(GENDER_KEY, gender == 1 ? "m" : "f");
        }
        if(keywords != null && !keywords.isEmpty()) {
            // Keywords are separated by spaces in the set's iteration order, so {"news","weather"}
            // may become "news weather".
            String joinedKeywords = Joiner.on(' ').join(keywords).toString();
            targettingInfo.put(KEYWORDS, joinedKeywords);
        }
        String postalCode = null;
        if( extras instanceof Bundle ) {
            Bundle bundle = (Bundle)extras;
            // The loop below also copies the postal code under its own key. Reading it here lets
            // it be stored again under POSTAL_CODE after the extras.
            postalCode = bundle.getString("postalCode");
            for(String key: bundle.keySet()) {
                // Each extra value is stored in its toString form, so non-string values such as
                // integers arrive as text.
                targettingInfo.put(key,bundle.get(key).toString());
            }
        } else if( extras instanceof HashMap ) {
            HashMap hmap = (HashMap)extras;
            postalCode = (String)hmap.get("postalCode");
            for( Object key : hmap.keySet() ) {
                targettingInfo.put(key.toString(),hmap.get(key).toString());
            }
        }
        if( postalCode != null ) {
            targettingInfo.put(POSTAL_CODE_KEY, postalCode);
        }

        // Both banner paths pass AD_SIZE_BANNER, so adSize is "BANNER" for every request made in
        // this class.
        if( size != null ) {
            targettingInfo.put(AD_SIZE_KEY, size);
        }
        return targettingInfo;
    }

    @Override
    public void destroy() {
        onDestroy();
    }

    /**
     * Drops every held reference. No request depends on these fields, because each requestBannerAd
     * builds its own view and listener.
     */
    @Override
    public void onDestroy() {
        mParent.clear();
        mActivity.clear();
        mVideoActivity.clear();
        mAd = null;
        mAdNetwork = null;
        mInterstitialAd = null;
        mPublisherId = null;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void requestBannerAd(final CustomEventBannerListener listener, final Activity activity,
                                String label, String serverParameter, com.google.ads.AdSize adSize,
                                MediationAdRequest request, Object customEventExtra) {

        Preconditions.checkOnMainThread();
        // This check sits outside the try below. A parameter with no pipe, or one like "|456"
        // whose pipe comes first, throws IllegalArgumentException to the mediation caller instead
        // of being logged.
        com.google.common.base.Preconditions.checkArgument(serverParameter.indexOf('|')>0);
        final AdMarvelInfo adMarvelInfo = new AdMarvelInfo(serverParameter);
        Log.d(TAG, "Making request with partner id: "+ adMarvelInfo.getPartnerId()
                + " site id: "+adMarvelInfo.getSiteId() + " object id: "+this);
        try {
            // The view is created before initialize runs. The mediation listener later receives
            // this same view object, not the one passed to onReceiveAd.
            final AdMarvelView adView = new AdMarvelView(activity);
            AdMarvelView.initialize(activity, Collections.<String, String>emptyMap());
            adView.setListener(new AdMarvelView.AdMarvelViewListener () {
                @Override
                public void onClickAd(AdMarvelView adView, String arg1) {
                    Log.d(TAG, "onClickAd");
                }

                @Override
                public void onClose() {
                    Log.d(TAG,"onClose");
                }

                @Override
                public void onExpand() {
                    Log.d(TAG,"onExpand");
                }

                @Override
                public void onFailedToReceiveAd(AdMarvelView adView, int errorCode, AdMarvelUtils.ErrorReason errorReason) {
                    Log.d(TAG,"onFailedToREceiveAd error code:"+errorCode+ " reason:"+errorReason);
                    // The legacy listener takes no error code, so AdMarvel's code and reason reach
                    // only the log.
                    listener.onFailedToReceiveAd();
                }

                @Override
                public void onReceiveAd(AdMarvelView receivedView) {
                    Log.d(TAG,"onReceiveAd");
                    listener.onReceivedAd(adView);
                }

                @Override
                public void onRequestAd(AdMarvelView adView) {
                    Log.d(TAG,"onRequestAd");
                }
            });
            final Map<String, Object> targettingInfo = convertAdMobTargetingInfo(request, customEventExtra, AD_SIZE_BANNER);
            // The listener is attached before requestNewAd, so the outcome of this request is
            // forwarded to mediation.
            adView.requestNewAd(targettingInfo,adMarvelInfo.getPartnerId(),adMarvelInfo.getSiteId(),activity);
        } catch( Exception e ) {
            // An exception from view creation, initialization or the request is only logged. No
            // failure callback reaches the mediation listener in that case.
            Log.d(TAG,"Exception: "+e);
        }
    }

    @Override
    public void requestBannerAd(final Context context,
                                final com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener listener,
                                String unitId, com.google.android.gms.ads.AdSize adSize,
                                com.google.android.gms.ads.mediation.MediationAdRequest request, Bundle bundle) {

        Preconditions.checkOnMainThread();
        com.google.common.base.Preconditions.checkArgument(unitId.indexOf('|')>0);
        final AdMarvelInfo adMarvelInfo = new AdMarvelInfo(unitId);
        Log.d(TAG, "Making request with partner id: "+ adMarvelInfo.getPartnerId()
                + " site id: "+adMarvelInfo.getSiteId()+" object id: "+this);
        try {
            final AdMarvelView adView = new AdMarvelView(context);
            // A non-Activity context fails here with IllegalStateException after the view is
            // built. The catch below logs it, and the request ends without a listener callback.
            com.google.common.base.Preconditions.checkState(context instanceof Activity);
            Activity activity = (Activity)context;
            AdMarvelView.initialize(activity, Collections.<String, String>emptyMap());
            adView.setListener(new AdMarvelView.AdMarvelViewListener () {
                @Override
                public void onClickAd(AdMarvelView adView, String arg1) {
                    Log.d(TAG, "onClickAd");
                }

                @Override
                public void onClose() {
                    Log.d(TAG,"onClose");
                }

                @Override
                public void onExpand() {
                    Log.d(TAG,"onExpand");
                }

                @Override
                public void onFailedToReceiveAd(AdMarvelView adView, int errorCode, AdMarvelUtils.ErrorReason errorReason) {
                    Log.d(TAG,"onFailedToREceiveAd error code:"+errorCode+ " reason:"+errorReason);
                    // Unlike the legacy path, AdMarvel's numeric error code is passed straight to
                    // onAdFailedToLoad.
                    listener.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onReceiveAd(AdMarvelView receivedView) {
                    Log.d(TAG,"onReceiveAd");
                    listener.onAdLoaded(adView);
                }

                @Override
                public void onRequestAd(AdMarvelView adView) {
                    Log.d(TAG,"onRequestAd");
                }
            });
            // bundle is the play-services extras Bundle, so its entries go through the Bundle
            // branch of the targeting conversion.
            final Map<String, Object> targettingInfo = convertAdMobTargetingInfo(request, bundle, AD_SIZE_BANNER);
            adView.requestNewAd(targettingInfo,adMarvelInfo.getPartnerId(),adMarvelInfo.getSiteId(),activity);
        } catch( Exception e ) {
            Log.d(TAG,"Exception: "+e);
        }
    }

    /**
     * Parses "partnerId|siteId", splitting only at the first pipe. "123|456" gives partner "123"
     * and site "456", while "12|34|56" gives site "34|56". The check repeats the callers'
     * precondition, so the class rejects a missing or leading pipe on its own. A trailing pipe, as
     * in "123|", yields an empty site id.
     */
    private static class AdMarvelInfo {

        private final String mPartnerId;
        private final String mSiteId;

        public AdMarvelInfo(String serverParameter) {
            com.google.common.base.Preconditions.checkArgument(serverParameter.indexOf('|')>0);
            final int pipePos = serverParameter.indexOf('|');
            mPartnerId = serverParameter.substring(0, pipePos);
            mSiteId = serverParameter.substring(pipePos + 1);
        }

        public String getPartnerId() {
            return mPartnerId;
        }

        public String getSiteId() {
            return mSiteId;
        }
    }
}
