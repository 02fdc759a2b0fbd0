/*
 * Shows the images of a single slideshow article in a refreshable grid and opens an interaction
 * screen for the tapped image. setupRefreshableView builds the GalleryGridAdapter from the current
 * content, and updateRefreshableData later swaps in images from a new article list. Both go
 * through getItemsForArticleSet, which also records the article that the click handler passes to
 * ArticleIntentFactory. setupRefreshableView must run before updateRefreshableData, because
 * mAdapter is null until it does.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.ArticleIntentFactory;
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Article.MediaItem;
import com.obdaro.android.mln.content.data.Article.MediaItem.MediaType;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.content.data.Subcategory.SubcategoryType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

public class GalleryGridFragment extends RefreshableSubcategoryBaseFragment<GridView> {

    private static final String TAG = GalleryGridFragment.class.getSimpleName();

    public static GalleryGridFragment newInstance(String categoryId, String subcatId) {
        GalleryGridFragment f = new GalleryGridFragment();
        Bundle args = SubcategoryContentBaseFragment.createArguments(categoryId, subcatId);
        f.setArguments(args);
        return f;
    }

    /**
     * First article of the most recent list. getItemsForArticleSet sets it and the click listener
     * reads it; it is null when that list was empty.
     */
    private Article mSlideshowArticle = null;
    private GalleryGridAdapter mAdapter = null;

    public GalleryGridFragment() {
        super();
    }

    /**
     * Only the first article counts: for [A, B] the grid gets A's IMAGE media and B is ignored,
     * and an empty list yields no items and a null slideshow article.
     */
    private List<MediaItem> getItemsForArticleSet(final List<Article> articles) {
        mSlideshowArticle = Iterables.getFirst(articles, null);
        return (null == mSlideshowArticle)
               ? ImmutableList.<MediaItem>of()
               : ImmutableList.copyOf(mSlideshowArticle.getMedia(MediaType.IMAGE));
    }

    @Override
    protected String getLoggingTag() {
        return TAG;
    }

    @Override
    public int getRefreshableViewLayoutId() {
        return R.layout.gallery_grid_layout;
    }

    @Override
    public void setupRefreshableView(final AbsListView listView) {
        Subcategory subcat = getSubcategory();
        if (null == subcat) {
            // Without a subcategory there is no content to read, so the grid starts empty.
            mAdapter = new GalleryGridAdapter(ImmutableList.<MediaItem>of());
        } else {
            VersionedSubcategoryContent currentContent = getCurrentContent();
            List<MediaItem> mediaItems = getItemsForArticleSet(currentContent.getArticles());
            mAdapter = new GalleryGridAdapter(mediaItems);
        }
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
                Subcategory subcat = getSubcategory();
                // The tapped grid position is passed as the index into the slideshow article's
                // image list, which matches because the adapter holds exactly that list.
                Optional<Intent> i = ArticleIntentFactory.getInteractionIntent(parent.getContext(), subcat.getParent(),
                                                                               subcat, mSlideshowArticle,
                                                                               MediaType.IMAGE, position);
                if (i.isPresent()) {
                    startActivity(i.get());
                }
            }
        });
    }

    @Override
    public void updateRefreshableData(final List<Article> articles) {
        // Swapping alone does not redraw; notifyDataSetChanged() makes the grid query the adapter
        // again.
        mAdapter.swapItems(getItemsForArticleSet(articles));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected SubcategoryType getSubcatType() {
        return SubcategoryType.SLIDESHOW;
    }
}
