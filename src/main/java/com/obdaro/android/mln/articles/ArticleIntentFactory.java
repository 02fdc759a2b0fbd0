/*
 * Builds the Intent that opens one media item of an article, chosen by media type and position,
 * and wraps it in a Guava Optional. The public methods check their inputs and test the position
 * against the article's media of that type. createIntent then picks the target screen: the image
 * gallery, a YouTube intent, or the in-app media viewer. The result is absent for a negative or
 * out-of-range position, or when the media type is none of image, video or audio, because
 * createIntent then returns null.
 */
package com.obdaro.android.mln.articles;

import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.gallery.ViewImageGalleryActivity;
import com.obdaro.android.mln.video.MediaViewerActivity;
import com.obdaro.android.mln.video.VideoItemUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

public class ArticleIntentFactory {

    /**
     * Opens the first item of the article's primary media type. The article is null-checked here
     * because getPrimaryMediaType is called on it before getInteractionIntent runs its own checks.
     */
    public static Optional<Intent> getFirstInteractionIntent(Context context,
                                                             Category category,
                                                             Subcategory subcategory, Article article) {
        Preconditions.checkNotNull(article);
        return getInteractionIntent(context, category, subcategory, article, article.getPrimaryMediaType(), 0);
    }

    public static Optional<Intent> getFirstInteractionIntent(Context context,
                                                             Category category,
                                                             Subcategory subcategory, Article article,
                                                             Article.MediaItem.MediaType mediaType) {
        // Same as above, but the caller names the media type; the position is always 0.
        return getInteractionIntent(context, category, subcategory, article, mediaType, 0);
    }

    public static Optional<Intent> getInteractionIntent(Context context,
                                                        Category category,
                                                        Subcategory subcategory, Article article,
                                                        Article.MediaItem.MediaType mediaType, int itemPos) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(article);
        Preconditions.checkNotNull(mediaType);

        // A negative position gives absent without reading the article's media.
        if (itemPos < 0) {
            return Optional.absent();
        } else {
            Iterable<Article.MediaItem> items = article.getMedia(mediaType);
            // With 3 items of this type, positions 0 to 2 produce an intent and position 3 gives
            // absent.
            if (Iterables.isEmpty(items) || itemPos >= Iterables.size(items)) {
                return Optional.absent();
            } else {
                // fromNullable turns the null that createIntent returns for an unmatched media
                // type into absent.
                return Optional.fromNullable(createIntent(context, category, subcategory,
                        article, mediaType, itemPos));
            }
        }
    }

    private static Intent createIntent(Context context, Category category,
                                       Subcategory subcategory, Article article,
                                       Article.MediaItem.MediaType mediaType,
                                       int itemPos) {
        // Stays null when the media type matches none of the branches below.
        Intent i = null;
        if (Article.MediaItem.MediaType.IMAGE.equals(mediaType)) {
            i = new Intent(context, ViewImageGalleryActivity.class);
            i.putExtra(ViewImageGalleryActivity.EXTRA_ARTICLE_ID, article.getGuid());
            // Category and subcategory are not null-checked by the public methods, yet every
            // branch that builds a target URI reads their ids, so callers must pass both.
            i.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, MlnUri.create(category.getId(), subcategory.getId()));
            i.putExtra(ViewImageGalleryActivity.EXTRA_ITEM_POSITION, itemPos);
        } else if (Article.MediaItem.MediaType.VIDEO.equals(mediaType)) {
            // Video first looks for an entry with the "doapp/youtube" MIME type and hands it to
            // the YouTube intent. Only without one does it fall back to the media viewer, which
            // gets the media type as its item class so it knows which list the position indexes.
            Article.MediaEntry entry = VideoItemUtils.getFirstEntryOfMimeType("doapp/youtube", article);
            if (entry != null) {
                i = Article.MediaEntry.getYouTubeIntent(context, entry);
            } else {
                i = new Intent(context, MediaViewerActivity.class);
                i.putExtra(MediaViewerActivity.EXTRA_ARTICLE_ID, article.getGuid());
                i.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, MlnUri.create(category.getId(), subcategory.getId()));
                i.putExtra(MediaViewerActivity.EXTRA_ITEM_POSITION, itemPos);
                i.putExtra(MediaViewerActivity.EXTRA_ITEM_CLASS, mediaType);
            }
        } else if (Article.MediaItem.MediaType.AUDIO.equals(mediaType)) {
            // Audio always uses the in-app media viewer, with the same extras as non-YouTube
            // video.
            i = new Intent(context, MediaViewerActivity.class);
            i.putExtra(MediaViewerActivity.EXTRA_ARTICLE_ID, article.getGuid());
            i.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, MlnUri.create(category.getId(), subcategory.getId()));
            i.putExtra(MediaViewerActivity.EXTRA_ITEM_POSITION, itemPos);
            i.putExtra(MediaViewerActivity.EXTRA_ITEM_CLASS, mediaType);
        }

        return i;
    }
}
