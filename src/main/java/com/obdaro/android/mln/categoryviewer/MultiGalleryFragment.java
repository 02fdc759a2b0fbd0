/*
 * Shows a subcategory's articles in a refreshable grid, one cell per article, and starts the first
 * available interaction for a tapped article. setupRefreshableView creates the
 * MultiGalleryGridAdapter from the current content and installs the click listener.
 * updateRefreshableData swaps in a new article list and notifies the grid. The adapter exists only
 * after setupRefreshableView has run, so updates must come after it.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.ArticleIntentFactory;
import com.obdaro.android.mln.articles.RefreshableSubcategoryBaseFragment;
import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.content.data.Subcategory.SubcategoryType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MultiGalleryFragment extends RefreshableSubcategoryBaseFragment<GridView> {

    private static final String TAG = MultiGalleryFragment.class.getSimpleName();
    private MultiGalleryGridAdapter mAdapter = null;

    public static MultiGalleryFragment newInstance(String categoryId, String subcatId) {
        MultiGalleryFragment f = new MultiGalleryFragment();
        Bundle args = SubcategoryContentBaseFragment.createArguments(categoryId, subcatId);
        f.setArguments(args);
        return f;
    }

    public MultiGalleryFragment() {
        super();
    }

    @Override
    protected String getLoggingTag() {
        return TAG;
    }

    @Override
    public int getRefreshableViewLayoutId() {
        return R.layout.multi_gallery_grid_layout;
    }

    @Override
    public void setupRefreshableView(AbsListView listView) {
        Subcategory subcat = getSubcategory();
        if (null == subcat) {
            // Without a subcategory there is no content to read, so the grid starts empty.
            mAdapter = new MultiGalleryGridAdapter(ImmutableList.<Article>of());
        } else {
            VersionedSubcategoryContent currentContent = getCurrentContent();
            mAdapter = new MultiGalleryGridAdapter(currentContent.getArticles());
        }
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
                // The tapped grid position maps directly to an article in the adapter's current
                // list.
                Article article = mAdapter.getItem(position);
                Context ctx = getActivity();
                Subcategory subcat = getSubcategory();
                Optional<Intent> firstIntent =
                        ArticleIntentFactory.getFirstInteractionIntent(ctx, subcat.getParent(), subcat, article);
                if (firstIntent.isPresent()) {
                    ctx.startActivity(firstIntent.get());
                } else {
                    Log.d(TAG, "No playable items on article");
                }
            }
        });
    }

    @Override
    public void updateRefreshableData(List<Article> articles) {
        // notifyDataSetChanged() is needed after the swap so the grid queries the adapter again.
        mAdapter.swapArticles(articles);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected SubcategoryType getSubcatType() {
        Subcategory subcat = getSubcategory();
        // Falls back to UNKNOWN when no subcategory is available, instead of dereferencing null.
        return (null != subcat) ? getSubcategory().getType() : SubcategoryType.UNKNOWN;
    }
}
