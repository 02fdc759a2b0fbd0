/*
 * Opens an image or video belonging to an article. It asks ArticleIntentFactory for an interaction
 * intent built from the subcategory, its parent, the article, the media type and the index, then
 * starts that intent as an activity.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.articles.ArticleIntentFactory;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Article.MediaItem;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nullable;

public class OpenMedia extends OpenSignal {
    private MediaItem.MediaType type;
    private int index;

    public OpenMedia(final MediaItem.MediaType type, final int index) {
        this.type = type;
        this.index = index;
    }

    @Override
    public Optional<Intent> getIntent(final Context context,
                                      final Subcategory subcategory,
                                      final Article article,
                                      @Nullable ImmutableList<Article> articleList) {
        Optional<Intent> result = Optional.absent();
        // The article list is not used, and the subcategory must be non-null because its parent is
        // read.
        return ArticleIntentFactory.getInteractionIntent(context, subcategory.getParent(), subcategory, article, type, index);
    }

    @Override
    public void handleIntent(Context context, Intent intent) {
        context.startActivity(intent);
    }

    public int getTargetIndex() {
        return index;
    }

    public MediaItem.MediaType getTargetType() {
        return type;
    }
}
