/*
 * Recorder that counts, per session, the interstitials, banner rotations, articles, categories and
 * subcategories seen through onEvent, and reports them through the metric-counter getters.
 * startSession zeroes every count after the base recorder's setup, so the counts cover only the
 * current session.
 */
package com.obdaro.android.mln.session.events;

import android.content.Context;

import com.obdaro.android.mln.session.AdMetricCounter;
import com.obdaro.android.mln.session.MLNMetricCounter;
import com.obdaro.android.mln.session.ReadableSessionInfo;

public class CounterRecorder
    extends BaseEventRecorder
    implements MLNMetricCounter, AdMetricCounter
{
    protected int mInterstitialViewCount =0;
    protected int mBannerAdRotationCount=0;
    protected int mArticleViewCount=0;
    protected int mSubcategoryViewCount=0;
    protected int mCategoryViewCount=0;
    @Override
    public int getArticlesViewed() {
        return mArticleViewCount;
    }
    @Override
    public int getBannerAdRotations() {
        return mBannerAdRotationCount;
    }
    @Override
    public int getCategoriesVisited() {
        return mCategoryViewCount;
    }
    @Override
    public int getInterstitialsViewed() {
        return mInterstitialViewCount;
    }
    @Override
    public int getSubcategoriesVisited() {
        return mSubcategoryViewCount;
    }

    @Override
    public void onEvent(Event entry) {
        // The chain stops at the first matching type, so an event that matches more than one type
        // is counted once. Events of other types change no count.
        if (entry instanceof InterstitialEvent) {
            mInterstitialViewCount++;
        } else if (entry instanceof  OpenArticleEvent) {
            mArticleViewCount++;
        } else if (entry instanceof  OpenCategoryEvent) {
            mCategoryViewCount++;
        } else if (entry instanceof OpenSubcategoryEvent) {
            mSubcategoryViewCount++;
        } else if (entry instanceof BannerAdRotationEvent) {
            mBannerAdRotationCount++;
        }
    }
    @Override
    public void startSession(Context context, String appName, String appVersion, ReadableSessionInfo sessionInfo) {
        // The base recorder's setup runs before the counters are zeroed.
        super.startSession(context,appName,appVersion,sessionInfo);
        mInterstitialViewCount =0;
        mArticleViewCount=0;
        mSubcategoryViewCount=0;
        mCategoryViewCount=0;
        mBannerAdRotationCount=0;
    }
}
