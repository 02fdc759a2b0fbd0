/*
 * Holds a pager's list of items of type T and mixes interstitial ads into it. The base items are
 * kept as an immutable copy, while a separate mutable mix list starts with the same items and
 * takes inserted ads. requestAds submits an ad request to the application's shared executor. A
 * received ad is held "on deck" and the callback is told; the owner then calls placeOnDeckAd to
 * insert it right after the active position. getItem turns each mix entry into a fragment through
 * one of two supplied binders, for ads or items. Context and callback are held weakly.
 */
package com.obdaro.android.mln.articles;

import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdType;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestCallable;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestCallback;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class InterstitialItemMixer<T> implements AdAdvisor, AdagogoRequestCallback {

    /**
     * Only onMixUpdated is called from this class, when an ad is ready to place.
     */
    public static interface MixUpdateCallback {

        public void beforeMixUpdate();

        public void onMixUpdated();
    }

    /**
     * Symbols used in dumpDisplayables' debug line.
     */
    private static final char AD_PLACE = 'A';
    private static final String ARTICLE_PLACE = "R(%s)";
    private static final String ITEM_SEPERATOR = ", ";
    private static final String TAG = InterstitialItemMixer.class.getSimpleName();
    private static final String ARG_CAT_ID = TAG + ".ARG_CAT_ID";
    private static final String ARG_SUBCAT_ID = TAG + ".ARG_SUBCAT_ID";
    private static final String ARG_ON_DECK_ID = TAG + ".ARG_ON_DECK_ID";

    private final String mCatId, mCatName, mSubcatId, mSubcatName;
    private WeakReference<MixUpdateCallback> wCallback;
    private WeakReference<Context> wContext;
    /**
     * Ad received but not yet shown. prepAd sets it and getItem clears it when it builds that ad's
     * fragment.
     */
    private AdagogoAd mOnDeckAd = null;

    /**
     * Index into the mix list, not the base items, so inserted ads count.
     */
    private int mActivePosition = 0;
    private List<T> mBaseItems = null;
    private List<Object> mItemAdMix = null;
    private Function<Object, Fragment> mArticleFragmentBinder = null;
    private Function<AdagogoAd, Fragment> mAdFragmentBinder = null;

    public InterstitialItemMixer(Context context, String categoryId,
                                 String categoryName, String subcategoryId, String subcategoryName,
                                 List<T> items, MixUpdateCallback callback,
                                 Function<Object, Fragment> articleFragmentBinder,
                                 Function<AdagogoAd, Fragment> adFragmentBinder) {
        mCatId = categoryId;
        mCatName = categoryName;
        mSubcatId = subcategoryId;
        mSubcatName = subcategoryName;

        register(context, callback);
        // Base items are an immutable copy used for index lookups; the mix is a separate mutable
        // copy that ads are inserted into.
        mBaseItems = ImmutableList.copyOf(items);
        mItemAdMix = new ArrayList<Object>(items);

        mArticleFragmentBinder = articleFragmentBinder;
        mAdFragmentBinder = adFragmentBinder;
    }

    public void commitAdToPosition(AdagogoAd ad, int position) {
        // The position argument is not stored. Clearing the on-deck ad once it is displayed means
        // a later swapItems will not announce it again.
        if (ad.equals(mOnDeckAd)) {
            /*
             * Clear the ad we saw.
             */
            mOnDeckAd = null;
        }
    }

    /**
     * Logs the mix as one line. For items with guids x and y, an ad between them and active
     * position 1, it prints "|0:R(x), 1*:A, 2:R(y), |". Media items show as I, and other types
     * print nothing after the colon.
     */
    void dumpDisplayables(List<Object> objects) {
        StringBuffer sb = new StringBuffer();
        sb.append('|');

        for (int i = 0; i < objects.size(); i++) {
            sb.append(i);

            if (i == getActivtePosition()) {
                sb.append('*');
            }

            sb.append(':');

            Object o = objects.get(i);

            if (o instanceof AdagogoAd) {
                sb.append(AD_PLACE);
            } else if (o instanceof Article) {
                String id = ((Article) o).getGuid();
                sb.append(String.format(ARTICLE_PLACE, id));
            } else if (o instanceof Article.MediaItem) {
                sb.append('I');
            }

            sb.append(ITEM_SEPERATOR);
        }

        sb.append('|');

        Log.d(TAG, sb.toString());
    }

    public int getActivtePosition() {
        return mActivePosition;
    }

    @Override
    public final Map<String, String> getAdRequestParams() {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put("catId", mCatId);
        builder.put("catName", mCatName);
        builder.put("feedId", mSubcatId);
        builder.put("subcatName", mSubcatName);

        return builder.build();
    }

    public int getBaseItemCount() {
        return mBaseItems.size();
    }

    /**
     * Index among the base items only, or -1 if absent; ads in the mix do not shift it.
     */
    public int getBaseItemPosition(T item) {
        return mBaseItems.indexOf(item);
    }

    @Override
    public final String getContentTag() {
        return "default";
    }

    public int getCount() {
        return mItemAdMix.size();
    }

    /**
     * Building an ad's fragment also commits that ad. Every other entry goes to the article
     * binder, and a ClassCastException from it is rethrown with the entry's class in the message.
     */
    public Fragment getItem(int position) {
        Fragment result;
        Object o = mItemAdMix.get(position);

        if (o instanceof AdagogoAd) {
            AdagogoAd ad = (AdagogoAd) o;
            commitAdToPosition(ad, position);

            result = mAdFragmentBinder.apply(ad);
        } else {
            try {
                result = mArticleFragmentBinder.apply(o);
            } catch (ClassCastException e) {
                throw new RuntimeException(
                        "Cannot create fragment for item of type: "
                                + o.getClass());
            }
        }

        return result;
    }

    /**
     * Integer entries use their own value, media items their base index, and everything else its
     * hashCode. A media item at base index 2 keeps id 2 even after an ad before it moves it to mix
     * position 3.
     */
    public long getItemId(int position) {
        long result;
        Object o = mItemAdMix.get(position);

        if (o instanceof Integer) {
            result = (Integer) o;
        } else if (o instanceof Article.MediaItem) {
            result = mBaseItems.indexOf(o);
        } else {
            result = o.hashCode();
        }

        return result;
    }

    /**
     * Objects no longer in the mix, for example after swapItems, report -2 rather than -1.
     */
    public int getItemPosition(Object object) {
        int result = mItemAdMix.indexOf(object);

        if (result == -1) {
            // position no longer present
            result = -2;
        }

        return result;
    }

    @Override
    public Location getLocation() {
        Location loc = MobileLocalNews.getDetectedLocation();
        return loc;
    }

    /**
     * Only holds the ad and notifies a live callback; inserting it into the mix is left to
     * placeOnDeckAd.
     */
    private void prepAd(AdagogoAd ad) {
        mOnDeckAd = ad;
        MixUpdateCallback callback = wCallback.get();

        if (callback != null) {
            callback.onMixUpdated();
        }
    }

    @Override
    public void onAdsReceived(AdagogoAd ad) {
        prepAd(ad);
    }

    @Override
    public void onNoAdsReceived() {
        // no operation.
    }

    /**
     * With the active position at 2 in a 5-entry mix, the ad goes to index 3 and the old entries 3
     * and 4 move to 4 and 5. Call this only after an ad is on deck.
     */
    public void placeOnDeckAd() {
        int curPos = getActivtePosition();
        mItemAdMix.add(curPos + 1, mOnDeckAd);
    }

    /**
     * Weak references: once the context is gone, requestAds and swapItems skip their executor
     * work, and prepAd skips a collected callback.
     */
    public void register(Context context, MixUpdateCallback callback) {
        wContext = new WeakReference<Context>(context);
        wCallback = new WeakReference<InterstitialItemMixer.MixUpdateCallback>(callback);
    }

    public void requestAds() {
        Context context = wContext.get();

        // Requests only with a live context and swipe ads enabled in settings. The mixer is passed
        // both as the ad advisor and as the result callback.
        if (context != null && AppSettings.getAdOption(context).enableSwipeAds()) {
            AdagogoRequestCallable callable = new AdagogoRequestCallable(
                    context, this, AdagogoAdType.MOBILE_INTERSTITIAL, this);
            ExecutorService execServ = ((MobileLocalNews) context
                    .getApplicationContext()).getSharedExecutor();
            execServ.submit(callable);
            Log.d(TAG, "Submitted interstitial ad request!");
        }
    }

    /**
     * Writes into the given bundle, or a new one when it is null. The on-deck ad is stored as a
     * Serializable.
     */
    public Bundle saveInstanceState(Bundle bundle) {
        Bundle result;

        if (bundle == null) {
            result = new Bundle();
        } else {
            result = bundle;
        }

        result.putString(ARG_CAT_ID, mCatId);
        result.putString(ARG_SUBCAT_ID, mSubcatId);
        result.putSerializable(ARG_ON_DECK_ID, mOnDeckAd);

        return result;
    }

    /**
     * checkPositionIndex accepts the size itself, so a 4-entry mix accepts positions 0 to 4.
     */
    public void setActivtePosition(int position) {
        Preconditions.checkPositionIndex(position, mItemAdMix.size(),
                "ItemAdMix position outside of bounds: " + position + " of "
                        + mItemAdMix.size());

        mActivePosition = position;
        dumpDisplayables(mItemAdMix);
    }

    /**
     * Rebuilding the mix drops every ad placed so far. An ad still on deck is announced again
     * through the executor so the owner can place it in the new mix.
     */
    public void swapItems(List<T> items) {
        mBaseItems = ImmutableList.copyOf(items);
        mItemAdMix = new ArrayList<Object>(items);
        Context context = wContext.get();

        if ((mOnDeckAd != null) && (context != null)) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    prepAd(mOnDeckAd);
                }
            };

            ExecutorService execServ = ((MobileLocalNews) context
                    .getApplicationContext()).getSharedExecutor();
            execServ.submit(r);
        }
    }
}
