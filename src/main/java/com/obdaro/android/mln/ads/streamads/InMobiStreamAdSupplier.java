/*
 * Turns the InMobi SDK's callback-driven native ad loading into a blocking get() for the stream ad
 * chain. get() arms a fresh CountDownLatch in mLatch, starts loadAd() and waits up to five
 * seconds, while the listener callbacks record the outcome in success and release that latch. On
 * success the JSON content is parsed into an InMobiAd, copied into an InMobiNativeAdData through
 * its Builder, and wrapped in an InMobiStreamItem that reports clicks and one impression. A
 * missing click URL, a timeout, a failure callback or any exception yields absent.
 */
package com.obdaro.android.mln.ads.streamads;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdType;
import com.obdaro.android.mln.ads.adagogo.MLNMetricServiceUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.tools.data.DataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.hash.Hashing;
import com.google.gson.Gson;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMNative;
import com.inmobi.monetization.IMNativeListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class InMobiStreamAdSupplier implements StreamAdGenerator.AdSupplier, IMNativeListener {
    private static final String TAG = InMobiStreamAdSupplier.class.getSimpleName();
    private WeakReference<Activity> wActivity = new WeakReference<Activity>(null);
    /**
     * Set only while get() is waiting. The callbacks copy it to a local and return early when it
     * is null, as happens after a timeout.
     */
    private CountDownLatch mLatch;
    /**
     * Written by the callbacks before they count down, and reset at the start of each get() so an
     * earlier success cannot carry over into a new request.
     */
    private boolean success = false;
    /**
     * Replaced by the instance handed to onNativeRequestSucceeded, so the content read in get()
     * comes from the object that reported success.
     */
    private IMNative mNativeAd;

    public InMobiStreamAdSupplier(Activity activity) {
        wActivity = new WeakReference<Activity>(activity);
        if (MobileLocalNews.isInTestMode()) {
            InMobi.setLogLevel(InMobi.LOG_LEVEL.DEBUG);
        }
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(activity);
        String id = prefs.getString(AppSettings.ARTICLE_STREAM_INMOBI, "");
        // With a missing or empty id the SDK is not initialized here, but the IMNative is still
        // created and get() still calls loadAd().
        if (!Strings.isNullOrEmpty(id)) {
            InMobi.initialize(activity, id);
        }
        mNativeAd = new IMNative(this);
    }

    @Override
    public Optional<StreamItem> get() {
        Optional<StreamItem> result = Optional.absent();
        CountDownLatch latch = new CountDownLatch(1);
        success = false;
        // The latch is published before loadAd(), so a callback that fires at once still finds a
        // latch to release.
        mLatch = latch;
        try {
            mNativeAd.loadAd();
            // await returns false after five seconds. In that case result stays absent even if a
            // callback arrives later.
            boolean answered = latch.await(5, TimeUnit.SECONDS);
            // Clearing the latch makes any late callback return early instead of changing success
            // or mNativeAd.
            mLatch = null;
            if(answered && success) {
                String content = mNativeAd.getContent();
                Gson gson = DataUtils.gson();
                InMobiAd adResponse = gson.fromJson(content, InMobiAd.class);
                String uuid = adResponse.getUid();
                // With no uid in the response, the MD5 hex digest of the raw JSON becomes the item
                // id, so identical content always maps to the same id.
                if(adResponse.getUid() == null) {
                    uuid = Hashing.md5().newHasher().putString(content).hash().toString();
                }
                // onClicked does nothing without a click URL, so a response lacking one is treated
                // as no fill.
                if (!Strings.isNullOrEmpty(adResponse.getClickUrl())) {
                    // getImage() and getIcon() never return null, so a missing image reaches the
                    // builder as a null URL rather than throwing.
                    InMobiNativeAdData data = InMobiNativeAdData.builder()
                            .uid(uuid)
                            .title(adResponse.getTitle())
                            .subtitle(adResponse.getSubtitle())
                            .impId(adResponse.getImpId())
                            .ctaGoal(adResponse.getCtaGoal())
                            .clickUrl(adResponse.getClickUrl())
                            .largeImage(adResponse.getImage().getUrl())
                            .smallImage(adResponse.getIcon().getUrl())
                            .build();
                    result = Optional.of((StreamItem)new InMobiStreamItem(data, mNativeAd));
                    Log.d(TAG, "Filled with full response");
                } else {
                    Log.d(TAG, "Did have fill, but didn't find click_url so ignoring");
                }
            }
        } catch(Exception e) {
            // failed
        }

        return result;
    }

    /**
     * Releases the waiting get() only if a request is in flight. success is false, so result stays
     * absent.
     */
    @Override
    public void onNativeRequestFailed(IMErrorCode imErrorCode) {
        Log.d(TAG, "native request failed: " + imErrorCode.toString());
        CountDownLatch latch = mLatch;
        if (latch == null) {
            return;
        }
        success = false;
        latch.countDown();
    }

    /**
     * success and mNativeAd are written before countDown, so the thread returning from await sees
     * both values.
     */
    @Override
    public void onNativeRequestSucceeded(IMNative imNative) {
        CountDownLatch latch = mLatch;
        if (latch == null) {
            return;
        }
        success = true;
        mNativeAd = imNative;
        latch.countDown();
    }

    /**
     * Display data for one native ad, copied from the parsed InMobiAd. Any field may be null,
     * except that get() only builds one with a non-empty clickUrl.
     */
    public static class InMobiNativeAdData {
        public String uid;
        public String title;
        public String subtitle;
        public String clickUrl;
        public String impId;
        public String ctaGoal;
        public String smallImage;
        public String largeImage;

        public InMobiNativeAdData(String uid, String title, String subtitle, String clickUrl, String impId, String ctaGoal, String smallImage, String largeImage) {
            this.uid = uid;
            this.title = title;
            this.subtitle = subtitle;
            this.clickUrl = clickUrl;
            this.impId = impId;
            this.ctaGoal = ctaGoal;
            this.smallImage = smallImage;
            this.largeImage = largeImage;
        }

        private InMobiNativeAdData(Builder builder) {
            uid = builder.uid;
            title = builder.title;
            subtitle = builder.subtitle;
            clickUrl = builder.clickUrl;
            impId = builder.impId;
            ctaGoal = builder.ctaGoal;
            smallImage = builder.smallImage;
            largeImage = builder.largeImage;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Fluent builder: each setter returns this, and build() copies the current values, so one
         * Builder can produce several independent data objects.
         */
        public static final class Builder {
            private String uid;
            private String title;
            private String subtitle;
            private String clickUrl;
            private String impId;
            private String ctaGoal;
            private String smallImage;
            private String largeImage;

            public Builder() {
            }

            public Builder(InMobiNativeAdData copy) {
                this.uid = copy.uid;
                this.title = copy.title;
                this.subtitle = copy.subtitle;
                this.clickUrl = copy.clickUrl;
                this.impId = copy.impId;
                this.ctaGoal = copy.ctaGoal;
                this.smallImage = copy.smallImage;
                this.largeImage = copy.largeImage;
            }

            public Builder uid(String uid) {
                this.uid = uid;
                return this;
            }

            public Builder title(String title) {
                this.title = title;
                return this;
            }

            public Builder subtitle(String subtitle) {
                this.subtitle = subtitle;
                return this;
            }

            public Builder clickUrl(String clickUrl) {
                this.clickUrl = clickUrl;
                return this;
            }

            public Builder impId(String impId) {
                this.impId = impId;
                return this;
            }

            public Builder ctaGoal(String ctaGoal) {
                this.ctaGoal = ctaGoal;
                return this;
            }

            public Builder smallImage(String smallImage) {
                this.smallImage = smallImage;
                return this;
            }

            public Builder largeImage(String largeImage) {
                this.largeImage = largeImage;
                return this;
            }

            public InMobiNativeAdData build() {
                return new InMobiNativeAdData(this);
            }
        }
    }

    /**
     * Stream row for one native ad. The ad object is held weakly, so once it is collected clicks
     * do nothing and no view is attached, but the impression metric is still logged once.
     */
    private static class InMobiStreamItem implements StreamItem {

        private InMobiNativeAdData data;
        private WeakReference<IMNative> wNativeAd;
        /**
         * Makes onVisible attach and log only on the first visibility callback for this item.
         */
        private boolean impressionRecorded = false;

        private InMobiStreamItem(InMobiNativeAdData data, IMNative nativeAd) {
            this.data = data;
            wNativeAd = new WeakReference<IMNative>(nativeAd);
        }

        @Override
        public String getId() {
            return data.uid;
        }

        @Override
        public Optional<String> getBorderMessage() {
            return Optional.of("Advertisement");
        }

        @Override
        public Optional<String> getDecorationMessage() {
            return Optional.absent();
        }

        @Override
        public Optional<Integer> getDecorationIconId() {
            return Optional.absent();
        }

        @Override
        public Optional<String> getTitle() {
            return Optional.fromNullable(data.title);
        }

        @Override
        public Optional<String> getDescription() {
            return Optional.fromNullable(data.subtitle);
        }

        @Override
        public Optional<String> getImageUrl() {
            return Optional.fromNullable(data.largeImage);
        }

        @Override
        public void onClicked(View view, String catId, String subcatId, int position) {
            IMNative nativeAd = wNativeAd.get();

            // The click is reported to the SDK before the ACTION_VIEW intent for clickUrl is
            // started. If the ad has been collected or there is no URL, the click is ignored
            // entirely.
            if(nativeAd != null && !Strings.isNullOrEmpty(data.clickUrl)) {
                nativeAd.handleClick(Maps.<String, String> newHashMap());
                Intent adIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.clickUrl));
                view.getContext().startActivity(adIntent);
            }
        }

        @Override
        public void onVisible(View view, String catId, String subcatId, int position) {
            if(!impressionRecorded) {
                IMNative nativeAd = wNativeAd.get();

                if (nativeAd != null) {
                    // The cast throws ClassCastException if the row view is not a ViewGroup.
                    nativeAd.attachToView((ViewGroup)view);
                }
                // Logged even when the native ad has been collected, so this metric counts rows
                // shown rather than views attached.
                MLNMetricServiceUtils.logSuccess(view.getContext(), AdNetworkType.INMOBI, AdagogoAdType.FEED, catId, subcatId);
                impressionRecorded = true;
            }
        }
    }
}
