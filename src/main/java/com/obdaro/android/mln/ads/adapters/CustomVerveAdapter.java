/*
 * Adapts Google mediation banner requests to the Verve ad SDK, for both the play-services and the
 * legacy custom event interfaces. Each requestBannerAd turns the server parameter into a banner
 * request URL and creates a Verve AdView for it. It forwards load and failure events to the
 * mediation listener, then requests an ad carrying the detected location and any postal code found
 * in the extras. The URL's b and c query values come from the pipe-separated server parameter.
 * When absent, b falls back to a value derived from the app id and c to a fixed default. Requests
 * must come from the main thread.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.tools.data.Preconditions;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.vervewireless.advert.Ad;
import com.vervewireless.advert.AdClickedListener;
import com.vervewireless.advert.AdError;
import com.vervewireless.advert.AdListener;
import com.vervewireless.advert.AdRequest;
import com.vervewireless.advert.AdResponse;
import com.vervewireless.advert.AdView;
import com.vervewireless.advert.InterstitialAd;

import java.util.HashMap;

public class CustomVerveAdapter implements CustomEventBanner, com.google.ads.mediation.customevent.CustomEventBanner {

    public static final String TAG = CustomVerveAdapter.class.getSimpleName();

    /**
     * The first %s receives the b value and the second the c value, in the order VerveUrl passes
     * them.
     */
    public static final String BANNER_REQUEST_URL_FORMAT = "http://adcel.vrvm.com/banner?b=%s&p=anap&c=%s";

    private static final String B_PREFIX = "doapp";
    private static final String C_DEFAULT = "97";

    private InterstitialAd mInterstitialAd;

    /**
     * These codes go to the play-services onAdFailedToLoad to tell a Verve error apart from an
     * empty response. The legacy listener receives no code.
     */
    public static final int AD_ERROR_AD_ERROR = 1;
    public static final int AD_ERROR_NO_AD_RETURNED = 2;

    public CustomVerveAdapter() {

    }

    /**
     * Prefixes the app id, so app id "123" gives "doapp123".
     */
    public static String getBforAppId(String appId) {
        return B_PREFIX.concat(appId);
    }

    public static String getCDefault() {
        return C_DEFAULT;
    }

    /**
     * customEventObject is a HashMap on the legacy path and a Bundle on the play-services path.
     * Any other object, including null, yields a request with at most the location. A null or
     * empty postalCode is never set.
     */
    private AdRequest createAdRequest(Object customEventObject) {
        AdRequest adRequest = new AdRequest();

        Location loc = MobileLocalNews.getDetectedLocation();
        if( loc != null ) {
            adRequest.setLocation(loc);
        }
        if( customEventObject instanceof HashMap) {
            String postalCode = (String)((HashMap)customEventObject).get("postalCode");
            if( !Strings.isNullOrEmpty(postalCode)) {
                adRequest.setPostal(postalCode);
            }
        } else if( customEventObject instanceof Bundle ) {
            String postalCode = ((Bundle)customEventObject).getString("postalCode", null);
            if( !Strings.isNullOrEmpty(postalCode)) {
                adRequest.setPostal(postalCode);
            }
        }
        return adRequest;
    }

    @Override
    public void destroy() {
        onDestroy();
    }

    @Override
    public void onDestroy() {
        mInterstitialAd = null;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void requestBannerAd(Context context, final CustomEventBannerListener listener,
                                final String unitId, AdSize adSize, MediationAdRequest request, Bundle bundle) {
        Preconditions.checkOnMainThread();
        final VerveUrl verveUrl = getRequestUrl(unitId);

        // The URL already carries the b and c values, so the view needs no further setup before
        // requestAd.
        final AdView mAdView = new AdView(context, verveUrl.toString());
        Log.d(TAG, "verve ad requested from url: " + verveUrl);
        mAdView.setAdClickedListener(new AdClickedListener() {

            @Override
            public boolean onAdClicked(Ad ad, Uri webLink) {
                Log.d(TAG, "AdView link clicked - uri: " + webLink.toString());
                return false;
            }
        });
        mAdView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded(AdResponse adResponse) {
                Log.d(TAG, "AdView loaded");
                // The view created above is what is handed back to mediation as the loaded banner.
                listener.onAdLoaded(mAdView);
            }

            @Override
            public void onAdError(AdError adError) {
                Log.e(TAG, "AdView error:" + adError);
                listener.onAdFailedToLoad(AD_ERROR_AD_ERROR);
            }

            @Override
            public void onNoAdReturned(AdResponse adResponse) {
                Log.d(TAG, "AdView no ad");
                listener.onAdFailedToLoad(AD_ERROR_NO_AD_RETURNED);
            }

            @Override
            public void onAdPageFinished() {
            }
        });

        // Both listeners are attached before requestAd, so events from this request are forwarded.
        AdRequest adRequest = createAdRequest(bundle);
        mAdView.requestAd(adRequest);
    }

    /**
     * Uses "doapp" plus the app id from MobileLocalNews as the default b and C_DEFAULT as the
     * default c. Either default applies only when the server parameter lacks that value.
     */
    private VerveUrl getRequestUrl(String serverParameter) {
        ServerParameter parsedServerParameter = ServerParameter.create(serverParameter);
        String appId = MobileLocalNews.getAppId();
        return new VerveUrl(
                parsedServerParameter,
                getBforAppId(appId),
                getCDefault());
    }

    @Override
    public void requestBannerAd(
        final com.google.ads.mediation.customevent.CustomEventBannerListener listener, final Activity activity,
        String label, final String serverParameter, com.google.ads.AdSize adSize, com.google.ads.mediation.MediationAdRequest request,
        Object customEventExtra) {
        Preconditions.checkOnMainThread();
        final VerveUrl verveUrl = getRequestUrl(serverParameter);

        final AdView mAdView = new AdView(activity, verveUrl.toString());
        Log.d(TAG, "verve ad requested from url: " + verveUrl);
        mAdView.setAdClickedListener(new AdClickedListener() {

            @Override
            public boolean onAdClicked(Ad ad, Uri webLink) {
                Log.d(TAG, "AdView link clicked - uri: " + webLink.toString());
                return false;
            }
        });
        mAdView.setAdListener(new com.vervewireless.advert.AdListener() {

            @Override
            public void onAdLoaded(AdResponse adResponse) {
                Log.d(TAG, "AdView loaded");
                listener.onReceivedAd(mAdView);
            }

            @Override
            public void onAdError(AdError adError) {
                Log.e(TAG, "AdView error:" + adError);
                // Errors and empty responses both end in the same parameterless failure call on
                // the legacy listener.
                listener.onFailedToReceiveAd();
            }

            @Override
            public void onNoAdReturned(AdResponse adResponse) {
                Log.d(TAG, "AdView no ad");
                listener.onFailedToReceiveAd();
            }

            @Override
            public void onAdPageFinished() {
            }
        });

        AdRequest adRequest = createAdRequest(customEventExtra);
        mAdView.requestAd(adRequest);
    }

    /**
     * Holds the formatted request URL. toString returns it both for the AdView constructor and for
     * the log line.
     */
    static class VerveUrl {

        private final String mUrl;

        /**
         * Compile the url based on the input of the server parameter, b, and c.
         */
        public VerveUrl(ServerParameter serverParameter, String defaultB, String defaultC) {
            com.google.common.base.Preconditions.checkNotNull(serverParameter);
            // Optional.or substitutes a default only when a value is absent, not when it is empty.
            // "|14" yields an empty b with c "14", while "news.example" alone yields b
            // "news.example" with c "97".
            mUrl = String.format(BANNER_REQUEST_URL_FORMAT,
                    serverParameter.getBValue().or(defaultB), serverParameter.getCValue().or(defaultC));
        }

        @Override
        public String toString() {
            return mUrl;
        }
    }

    /**
     * Class to keep track of the parameters that can come from the
     * server (e.g. b=news.example and c=14)
     */
     static class ServerParameter {

        /**
         * The b value if it exists.
         */
        private final Optional<String> mBValue;

        /**
         * The c value if it exists.
         */
        private final Optional<String> mCValue;

        /**
         * Splits on the pipe and keeps at most the first two segments, so "a|b|c" ignores "c".
         * Null or "" gives neither value. String.split drops trailing empty segments, so "abc|"
         * gives only b "abc". "|" splits into an empty array, which also gives neither value.
         */
        public static ServerParameter create(String serverParameter) {
            if (Strings.isNullOrEmpty(serverParameter)) {
                return new ServerParameter();
            } else {
                String[] splits = serverParameter.split("\\|");
                if (splits.length == 0) {
                    return new ServerParameter();
                } else if (splits.length == 1) {
                    return new ServerParameter(splits[0]);
                } else {
                    return new ServerParameter(splits[0], splits[1]);
                }
            }
        }

        /**
         * No arg-constructor
         */
        public ServerParameter() {
            this(null, null);
        }

        /**
         * Constructor with the b value.
         */
        public ServerParameter(String b) {
            this(b, null);
        }

         /**
         * Constructor with b, and c values.
         */
        public ServerParameter(String b, String c) {
            mBValue = Optional.fromNullable(b);
            mCValue = Optional.fromNullable(c);
        }

        /**
         * @return The b value, which is optional.
         */
        public Optional<String> getBValue() {
            return mBValue;
        }

        /**
         * @return The c value, which is optional.
         */
        public Optional<String> getCValue() {
            return mCValue;
        }
    }
}
