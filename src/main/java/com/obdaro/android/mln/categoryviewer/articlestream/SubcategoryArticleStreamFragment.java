/*
 * Shows a subcategory's articles as a scrolling grid of stream items, with ad items mixed in at
 * positions held by a StreamScrollingAdManager. setupRefreshableView creates the ad manager,
 * builds the adapter through setupView and wires scroll and visibility events.
 * updateRefreshableData turns articles into stream items and inserts the manager's ads among them.
 * When the manager reports that no ads are visible, requestAd runs the ad generator on the
 * application executor and posts any result to the handler, which places the ad and rebuilds the
 * list. An article id given to openToArticle is opened the first time setupView sees non-empty
 * content.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.streamads.AdagogoStreamAdSupplier;
import com.obdaro.android.mln.ads.streamads.InMobiStreamAdSupplier;
import com.obdaro.android.mln.ads.streamads.LimitingProxyAdSupplier;
import com.obdaro.android.mln.ads.streamads.ShutoffAdSupplier;
import com.obdaro.android.mln.ads.streamads.StreamAdGenerator;
import com.obdaro.android.mln.ads.streamads.StreamScrollingAdManager;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.categoryviewer.SubcategoryContentBaseFragment;
import com.obdaro.android.mln.categoryviewer.articlestream.items.ArticleStreamItemContainer;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SubcategoryArticleStreamFragment
        extends
        RefreshableSubcategoryBaseFragment<GridView>
        implements AdapterView.OnItemClickListener,
        StreamScrollingAdManager.VisibleAdObserver {
    private static final String TAG = SubcategoryArticleStreamFragment.class.getSimpleName();

    private ArticleStreamAdapter mAdapter;
    private StreamAdGenerator mAdGenerator;

    private List<StreamItem> mLastKnownAds = ImmutableList.of();
    private StreamScrollingAdManager mAdMgr;
    /**
     * Held weakly so the fragment does not keep a destroyed view alive; every reader checks get()
     * for null before use.
     */
    private WeakReference<AbsListView> mView;
    /**
     * Pending article to open once content arrives; setupView clears it after the first non-empty
     * load, whether or not a match was found.
     */
    private Optional<String> mOpenToArticleUuid = Optional.absent();
    private boolean mHasContent = false;
    /**
     * Created in the constructor; ad results arrive on an executor callback and are posted here so
     * ad placement and adapter updates run on this handler's thread.
     */
    private Handler mHandler;

    public SubcategoryArticleStreamFragment() {
        mHandler = new Handler();
        mAdapter = null;
    }

    /**
     * The category and subcategory ids go into the fragment arguments through createArguments, so
     * they survive re-creation by the framework.
     */
    public static SubcategoryArticleStreamFragment newInstance(String catId, String subcatId) {
        SubcategoryArticleStreamFragment f = new SubcategoryArticleStreamFragment();
        f.setArguments(SubcategoryContentBaseFragment.createArguments(catId, subcatId));
        return f;
    }

    @Override
    public String getEmptyContentMessage() {
        String msg;
        Category category = getCategory();
        // Only a non-null category whose type is 5 gets the notifications message; any other type,
        // or a null category, falls back to the base message.
        if (category != null && category.getType() == 5) {
            msg = getString(R.string.no_notifications_available_message);
        } else {
            msg = super.getEmptyContentMessage();
        }
        return msg;
    }

    @Override
    protected String getLoggingTag() {
        return TAG;
    }

    @Override
    public int getRefreshableViewLayoutId() {
        return R.layout.categoryviewer_article_stream_layout;
    }

    /**
     * A null uuid becomes absent, so nothing will be opened; the request only takes effect when
     * setupView later runs with non-empty content.
     */
    public void openToArticle(String uuid) {
        mOpenToArticleUuid = Optional.fromNullable(uuid);
        Log.d("MlnOpen", mOpenToArticleUuid + " > SubcategoryArticleStreamFragment");
    }

    /**
     * Linear scan where the first case-insensitive guid match wins; articles with a null or empty
     * guid are skipped, and no match does nothing.
     */
    private void tryOpenPushArticle(List<Article> articles, String openArticleGuid) {
        Article foundArticle = null;
        Log.d("MlnOpen", "Begin looking for article. Scanning through list of " + articles.size() + " articles");
        for (int i = 0; i < articles.size(); i++) {
            String articleGuid = articles.get(i).getGuid();
            Log.d("MlnOpen", "Checking if " + openArticleGuid + " equals " + articleGuid);
            if (!Strings.isNullOrEmpty(articleGuid) && articleGuid.equalsIgnoreCase(openArticleGuid)) {
                Log.d("MlnOpen", "Found it!");
                foundArticle = articles.get(i);
                break;
            }
        }
        if (foundArticle != null) {
            onArticleClicked(foundArticle);
        }
    }

    /**
     * The activity gets the category/subcategory uri plus the start article guid; it is started
     * through the host activity, so the result for request code 1 goes to the activity, not this
     * fragment.
     */
    protected void onArticleClicked(Article article) {
        Intent i = new Intent(getActivity(), ViewArticleStreamSetActivity.class);
        MlnUri uri = MlnUri.create(getCategoryId(), getSubcategoryId());
        i.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, uri);
        i.putExtra(ArticleViewBaseActivity.EXTRA_START_ARTICLE_ID, article.getGuid());
        getActivity().startActivityForResult(i, 1);
    }

    /**
     * Builds the generator only while mAdGenerator is null; setupRefreshableView nulls it first to
     * force a rebuild. Each supplier is wrapped in a limiting proxy and then a shut-off-on-fail
     * wrapper, and the two are handed to StreamAdGenerator with Adagogo first and InMobi second.
     */
    private void createAdSuppliers() {
        if (mAdGenerator == null) {
            SharedPreferences prefs = MobileLocalNews.getSharedPreferences(getActivity());
            StreamAdGenerator.AdSupplier adagogoGen
                    = new AdagogoStreamAdSupplier(getActivity(), this, getApplicationExecutor());
            // Falls back to 0 when the preference has never been written; the same default applies
            // to the backfill limit used for InMobi.
            int adagogoLimit = prefs.getInt(AppSettings.ARTICLE_STREAM_ADAGOGO_LIMIT_INT, 0);
            adagogoGen = ShutoffAdSupplier.shutoffOnFail(
                            LimitingProxyAdSupplier.limitSupplier(adagogoGen, adagogoLimit));
            StreamAdGenerator.AdSupplier inMobiGen;
            inMobiGen = new InMobiStreamAdSupplier(getActivity());
            int backfillLimit = prefs.getInt(AppSettings.ARTICLE_STREAM_BACKFILL_LIMIT_INT, 0);
            inMobiGen = ShutoffAdSupplier.shutoffOnFail(
                    LimitingProxyAdSupplier.limitSupplier(inMobiGen, backfillLimit));

            List<StreamAdGenerator.AdSupplier> adSuppliers;
            adSuppliers = ImmutableList.of(adagogoGen, inMobiGen);
            mAdGenerator = new StreamAdGenerator(adSuppliers);
        }
    }

    /**
     * Called by the ad manager, which got this fragment as its observer; every call starts a fresh
     * ad request.
     */
    @Override
    public void onNoAdsVisible() {
        requestAd();
    }

    /**
     * Does nothing when the fill option disables article list ads. An absent result is dropped,
     * and a failure, including an exception thrown by getAd, is only logged.
     */
    private void requestAd() {
        if (getAdNetworkFillOption().enableArticleListAds()) {
            createAdSuppliers();
            AdGeneratorCallable callable = new AdGeneratorCallable(mAdGenerator);
            ListenableFuture<Optional<StreamItem>> items = getApplicationExecutor().submit(callable);
            Futures.addCallback(items, new FutureCallback<Optional<StreamItem>>() {
                @Override
                public void onSuccess(final Optional<StreamItem> result) {
                    if (result.isPresent()) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The list is rebuilt from the current content only when placeAd
                                // accepts the ad, so the new ad is merged in by
                                // updateRefreshableData.
                                int adPos = mAdMgr.getSuggestedAdPosition();
                                Log.d(TAG, "placing ad @" + adPos);
                                if (mAdMgr.placeAd(adPos, result.get())) {
                                    updateRefreshableData(getCurrentContent().getArticles());
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.d(TAG, "onFailure");
                }
            });
        }
    }

    /**
     * Order matters: mView must be set before setupView reads it, and mAdMgr must exist before
     * setupView reaches updateRefreshableData, which asks it for ads.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setupRefreshableView(AbsListView view) {

        mView = new WeakReference<AbsListView>(view);
        mAdMgr = new StreamScrollingAdManager(getActivity(), this, getCategoryId(), getSubcategoryId());
        setupView();

        // Passes the current visibility here because setUserVisibleHint may have run before the ad
        // manager existed.
        mAdMgr.changeVisibility(view, isVisibleToUser());
        mAdGenerator = null;
        createAdSuppliers();

        view.setVerticalFadingEdgeEnabled(false);
        // The image loader pauses only during flings, not ordinary scrolling, and scroll events
        // are also forwarded to the ad manager.
        view.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true, mAdMgr));
    }

    /**
     * Returns early if the view has already been collected. The adapter starts empty and is filled
     * by updateRefreshableData.
     */
    private void setupView() {
        AbsListView view = mView.get();
        if (view == null) {
            Log.d(TAG, "NO VIEW IS AVAILIABLE " + getCategoryId() + " : " + getSubcategoryId());
            return;
        }
        VersionedSubcategoryContent content = getCurrentContent();
        getActivity();
        mAdapter = new ArticleStreamAdapter(
                getSubcategory(),
                ImmutableList.<StreamItem>of()
        );
        ColorDrawable cd = new ColorDrawable(Color.TRANSPARENT); // no selector
        view.setAdapter(mAdapter);
        view.setOnItemClickListener(this);
        view.setScrollingCacheEnabled(true); // Sets whether this view will use its drawing cache (if enabled by #setDrawingCacheEnabled(boolean)) to animate list items during scrolling.
        view.getDrawingCache(true);          // Returns the bitmap in which this view drawing is cached. The returned bitmap is null when caching is disabled.
        view.setScrollingCacheEnabled(true); // Sets whether this view will use its drawing cache (if enabled by #setDrawingCacheEnabled(boolean)) to animate list items during scrolling.
        view.setSelector(cd);

        // An empty article list leaves the adapter empty, because updateRefreshableData ignores
        // empty data.
        updateRefreshableData(content.getArticles());
        // The pending article is tried only when there is content; with empty content it stays
        // pending for a later call.
        if (content.getArticles().size() > 0) {
            Log.d("MlnOpen", SubcategoryArticleStreamFragment.class.getSimpleName() + " received data (" + mOpenToArticleUuid + ")");
            mHasContent = true;
            if (mOpenToArticleUuid.isPresent()) {
                tryOpenPushArticle(content.getArticles(), mOpenToArticleUuid.get());
            }
            mOpenToArticleUuid = Optional.absent();
        }
    }

    /**
     * Does nothing without an activity, with empty data, or once the view is gone, so an empty
     * data set never clears items already shown.
     */
    @Override
    public void updateRefreshableData(List<Article> data) {
        final Context context = getActivity();
        AbsListView view = mView.get();
        if (context != null && !data.isEmpty() && view != null) {
            if (view.getAdapter() == null) {
                view.setAdapter(mAdapter);
            }

            List<StreamItem> streamItems = ArticleStreamItemContainer.convertArticles(getActivity(), getCategoryId(), getSubcategoryId(), data);
            Map<Integer, StreamItem> ads = mAdMgr.getAds();

            if (!ads.isEmpty()) {
                List<StreamItem> insertableItems = Lists.newArrayList(streamItems);

                // Each ad is inserted at its key, clamped to the current size, so keys count
                // positions in the list that already holds earlier inserted ads. Example: articles
                // A,B,C with ads 1→X then 5→Y gives A,X,B,C, then Y at min(4,5)=4, giving
                // A,X,B,C,Y.
                for (Map.Entry<Integer, StreamItem> entry : ads.entrySet()) {
                    insertableItems.add(
                            Math.min(insertableItems.size(), entry.getKey()), entry.getValue());
                }
                streamItems = ImmutableList.copyOf(insertableItems);
            }
            mAdapter.update(streamItems);
            mAdapter.notifyDataSetChanged();
        }
    }

    protected AbsListView getListView() {
        return getRefreshableView();
    }

    /**
     * The click is handed to the item itself; the position counts ads as well as articles, and
     * targets that are not StreamItems are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object target = parent.getItemAtPosition(position);
        if (target instanceof StreamItem) {
            ((StreamItem) target).onClicked(view, getCategoryId(), getSubcategoryId(), position);
        }
    }

    @Override
    protected Subcategory.SubcategoryType getSubcatType() {
        Subcategory subcat = getSubcategory();
        // A missing subcategory reports UNKNOWN instead of failing.
        return subcat != null ? getSubcategory().getType() : Subcategory.SubcategoryType.UNKNOWN;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (mAdMgr != null && mView.get() != null) {
            mAdMgr.changeVisibility(mView.get(), isVisibleToUser);
        }
    }

    /**
     * Wraps the generator's getAd so it can run on the executor; a null generator is rejected at
     * construction with a NullPointerException, and anything getAd throws fails the future.
     */
    public static class AdGeneratorCallable implements Callable<Optional<StreamItem>> {

        private StreamAdGenerator adGenerator;

        public AdGeneratorCallable(StreamAdGenerator generator) {
            Preconditions.checkNotNull(generator);
            adGenerator = generator;
        }

        @Override
        public Optional<StreamItem> call() throws Exception {
            return adGenerator.getAd();
        }
    }
}
