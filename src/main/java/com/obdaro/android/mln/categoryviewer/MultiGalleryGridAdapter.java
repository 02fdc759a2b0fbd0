package com.obdaro.android.mln.categoryviewer;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.gallery.MultiGalleryTileView;
import com.obdaro.android.mln.images.ImageTileView;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Adapter for the gallery grid. It only holds articles that have an image or multimedia, because
 * every list passes through swapArticles. The constructor's list must be non-null.
 */
public class MultiGalleryGridAdapter extends BaseAdapter {

    private static final String TAG = MultiGalleryGridAdapter.class.getSimpleName();

    private List<Article> mArticles = null;

    /**
     * @param articles an initial list of articles
     */
    public MultiGalleryGridAdapter(List<Article> articles) {
        swapArticles(articles);
    }

    @Override
    public int getCount() {
        return mArticles.size();
    }

    @Override
    public Article getItem(int index) {
        return mArticles.get(index);
    }

    @Override
    public long getItemId(int position) {
        // Every item gets id 0. hasStableIds is not overridden, so it keeps the BaseAdapter
        // default of false.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        MultiGalleryTileView galleryTile = null;
        if (convertView == null || !(convertView instanceof MultiGalleryTileView)) {
            galleryTile = new MultiGalleryTileView(parent.getContext());
        } else {
            galleryTile = (MultiGalleryTileView) convertView;
        }

        // The parent reports width 0 before its first layout. The tile is then returned without
        // data and gets filled on a later getView once the width is known.
        final int colWidth = parent.getWidth();
        final Article article = mArticles.get(position);
        //if our current article is different then the one we are recycling populate the tile with new data
        if (colWidth > 0 && galleryTile.getArticleId() != article.getGuid()) {
            Log.d(TAG, "getView: " + position + " cvNull:" + (convertView == null) + " loading tile");
            // Each tile is half the parent width. For example, a 721 px parent gives
            // Math.round(360.5) = 361 px.
            int width = Math.round((colWidth) / 2f);
            int height = ImageTileView.getApproxHeight(width);
            galleryTile.setRequestableSize(width, height);
            galleryTile.setArticle(article);
        }

        return galleryTile;
    }

    @Override
    public boolean isEmpty() {
        return mArticles.isEmpty();
    }

    /**
     * Replaces the internal list of articles with the given articles and performs a sanity check.
     * @param articles to replace the dataset with
     */
    public void swapArticles(List<Article> articles) {
        // After we get our list of articles we only want to display articles
        // with images and multimedia content
        ImmutableList.Builder<Article> builder = new ImmutableList.Builder<Article>();
        for (Article article : articles) {
            if (article.hasImage() || article.hasMultimedia()) {
                builder.add(article);
            } else {
                Log.d(TAG, "Refusing to add article with no image or multimedia.  Article Guid "
                        + article.getGuid());
            }
        }
        // The immutable list can only be changed by calling this method again. The method does not
        // call notifyDataSetChanged itself.
        mArticles = builder.build();
    }
}
