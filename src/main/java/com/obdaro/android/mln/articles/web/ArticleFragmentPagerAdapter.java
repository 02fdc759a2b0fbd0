/*
 * Feeds a ViewPager with article pages mixed with interstitial ad pages. Order, count, ids and
 * positions all come from an InterstitialItemMixer built over the article GUIDs. The constructor
 * gives the mixer two factories: one turns a GUID into a WebViewArticlePageFragment and the other
 * turns an ad into an InterstitialAdFragment. The mixer reports changes through onMixUpdated,
 * which moves the work onto the adapter's Handler before the data set changes. Ad requests start
 * only once the pager has shown the starting position, and from then on the mixer's active
 * position follows each later primary item.
 */
package com.obdaro.android.mln.articles.web;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import com.obdaro.android.ReorderableFragmentStatePagerAdapter;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.articles.InterstitialItemMixer;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

public class ArticleFragmentPagerAdapter extends ReorderableFragmentStatePagerAdapter implements InterstitialItemMixer.MixUpdateCallback {
    private static final String TAG = ArticleFragmentPagerAdapter.class.getSimpleName();
    private InterstitialItemMixer<String> mMix;
    private Handler mHandler;
    private int mStartPosition;
    private boolean mDoneGettingToStartPos = false;


    public ArticleFragmentPagerAdapter(final FragmentManager fm, final Context context, final Category category, final Subcategory subcategory, final List<Article> items, final int startingPosition) {
        super(fm);

        final List<String> ids = getGuidsForArticleList(items);

        // Casts its input to String, so the mixer must hand it article GUIDs; the GUID reaches the
        // page in the ARTICLE_ID argument.
        final Function<Object, Fragment> articleFragmentBinder = new Function<Object, Fragment>() {
            @Nullable
            @Override
            public Fragment apply(@Nullable final Object input) {
                final WebViewArticlePageFragment fragment = new WebViewArticlePageFragment();
                final Bundle args = new Bundle();

                args.putString("ARTICLE_ID", (String) input);

                fragment.setArguments(args);
                return fragment;
            }
        };

        final Function<AdagogoAd, Fragment> adFragmentBinder = new Function<AdagogoAd, Fragment>() {
            @Nullable
            @Override
            public Fragment apply(@Nullable final AdagogoAd input) {
                return InterstitialAdFragment.newInstance(input);

            }
        };

        mMix = new InterstitialItemMixer<>(context, category.getId(), category.getName(), subcategory.getId(), subcategory.getName(), ids, this, articleFragmentBinder, adFragmentBinder);
        mHandler = new Handler();
        mStartPosition = startingPosition;
        // Runs after every field is set, so any adapter method reached from init already sees the
        // mixer, the handler and the start position.
        super.init();
    }


    /**
     * Keeps the article order, so the mixer's ids line up one for one with the items; a null GUID
     * makes ImmutableList.Builder throw.
     */
    private List<String> getGuidsForArticleList(final List<Article> items) {
        final ImmutableList.Builder<String> builder = ImmutableList.builder();
        for (final Article article : items) {
            builder.add(article.getGuid());
        }
        return builder.build();
    }


    @Override
    public void beforeMixUpdate() {
        //not needed
    }


    @Override
    public int getCount() {
        final int result = mMix.getCount();
        return result;
    }


    @Override
    public Fragment getItem(final int position) {
        return mMix.getItem(position);
    }


    // Update the mapping of fragment to position in the adapter.
    @Override
    public int getItemPosition(final Object object) {
        // Page fragments are looked up by article id and ad fragments by their ad; a fragment of
        // any other type reports POSITION_NONE, which makes the pager remove it.
        int result = POSITION_NONE;

        if (object instanceof WebViewArticlePageFragment) {
            final String id = ((WebViewArticlePageFragment) object).getArticleId();
            result = mMix.getItemPosition(id);
        }
        else if (object instanceof InterstitialAdFragment) {
            final AdagogoAd ad = ((InterstitialAdFragment) object).getAd();
            result = mMix.getItemPosition(ad);
        }

        return result;
    }


    @Override
    public long getItemId(final int position) {
        return mMix.getItemId(position);
    }


    @Override
    public void onMixUpdated() {
        // The Handler was created with the adapter, so placing the ad and notifyDataSetChanged run
        // on that thread's Looper after this callback returns, whichever thread reported the
        // update.
        mHandler.post(new Runnable(){
            @Override
            public void run() {
                mMix.placeOnDeckAd();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Sets the primary item in a container of ViewPager pages. Checks to see
     * if the item has reached the starting position, and if so, requests ads
     * after a short delay. If not, and if the item doesn't match the active position,
     * the active position is set to that of the item.
     *
     * @param container the container of pages.
     * @param position the position of the newly selected item.
     * @param object The object representing the newly selected item.
     */
    @Override
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {

        super.setPrimaryItem(container, position, object);

        // Until the starting position is reached, other positions are ignored: with
        // startingPosition 5, a first call for position 0 changes nothing, and the call for 5 sets
        // the flag, marks 5 active and schedules the ad request.
        if (!mDoneGettingToStartPos) {
            if (position == mStartPosition) {
                Log.d(TAG, "Reached starting position: " + position);

                mDoneGettingToStartPos = true;
                mMix.setActivtePosition(position);

                // request ads two seconds after reaching the starting position
                container.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mMix.requestAds();

                    }
                }, 2000l);
            }
        }
        else {
            // After that, the mixer's active position follows the pager and is updated only when
            // it actually changes.
            if (position != mMix.getActivtePosition()) {
                Log.d(TAG, "setPrimaryItem: pos= " + position);
                mMix.setActivtePosition(position);
            }
        }
    }


    /**
     * Replaces the article list but keeps the existing mixer, then refreshes the pager so
     * getItemPosition remaps the live fragments.
     */
    public void swapArticles(final List<Article> articles) {
        mMix.swapItems(getGuidsForArticleList(articles));
        notifyDataSetChanged();
    }


}
