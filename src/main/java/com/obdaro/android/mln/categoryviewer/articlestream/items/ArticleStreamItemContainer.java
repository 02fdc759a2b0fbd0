/*
 * Converts articles into stream items. convertArticles wraps each article in order, and each
 * wrapper builds an immutable StreamItemContainer at construction from the article's title,
 * plain-text content, thumbnail and guid. The media decoration comes from the article's primary
 * media type and how many media items of that type it has; this produces a localized label and a
 * drawable id. Getters forward to the delegate. A click opens ViewArticleStreamSetActivity with an
 * MlnUri pointing at the article's guid, and a visibility event does nothing.
 */
package com.obdaro.android.mln.categoryviewer.articlestream.items;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

public class ArticleStreamItemContainer implements StreamItem {

    private final StreamItemContainer delegate;
    private final Article article;
    private final String catId;
    private final String subCatId;

    /**
     * Private, so items are created only through convertArticles, which supplies the subcategory
     * id that is later used on click.
     */
    private ArticleStreamItemContainer(Context context, Article article, String catId, String subCatId) {
        this.article = article;
        this.catId = catId;
        this.subCatId = subCatId;
        delegate = convertArticle(context, article);
    }

    private static StreamItemContainer convertArticle(Context context, Article article) {
        Preconditions.checkNotNull(article);
        Resources resources = context.getResources();
        StreamItemContainer.Builder builder = StreamItemContainer.builder();
        builder.title(article.getTitle());
        builder.decorationMessage(getMediaTagText(article, resources));
        builder.decorationIconId(getMediaIcon(article, resources));
        builder.description(article.getContentWithoutHTML());
        builder.imageUrl(article.getThumbnailImage());
        builder.id(article.getGuid());
        return builder.build();
    }

    /**
     * Returns null when the article has no media of its primary type, or when that type is neither
     * audio nor video and there is only one item; the builder turns null into an absent message.
     * Example: three videos give getQuantityString(stream_video_tag, 3, 3), where 3 both picks the
     * plural form and fills the format argument. Audio uses a single non-plural string with the
     * count as its argument.
     */
    private static String getMediaTagText(Article article, Resources resources) {
        Article.MediaItem.MediaType mediaType = article.getPrimaryMediaType();
        Iterable<Article.MediaItem> items = article.getMedia(mediaType);
        String mediaTagText = null;
        int size = Iterables.size(items);
        if (size > 0) {
            switch (mediaType) {
                case AUDIO:
                    mediaTagText = resources.getString(R.string.stream_audio_tag, size);
                    break;
                case VIDEO:
                    mediaTagText = resources.getQuantityString(R.plurals.stream_video_tag, size, size);
                    break;
                default:
                    if (size > 1) {
                        mediaTagText = resources.getQuantityString(R.plurals.stream_photo_tag, size, size);
                    }
                    break;
            }
        }
        return mediaTagText;
    }

    /**
     * Mirrors getMediaTagText case by case, but returns -1 instead of null when nothing matches.
     * Being non-null, that -1 becomes a present Optional in the builder rather than an absent one.
     */
    private static Integer getMediaIcon(Article article, Resources resources) {
        int mediaIcon = -1;
        Article.MediaItem.MediaType mediaType = article.getPrimaryMediaType();
        Iterable<Article.MediaItem> items = article.getMedia(mediaType);
        int size = Iterables.size(items);
        if (size > 0) {
            switch (mediaType) {
                case AUDIO:
                    mediaIcon = R.drawable.audio_label;
                    break;
                case VIDEO:
                    mediaIcon = R.drawable.video_label;
                    break;
                default:
                    if (size > 1) {
                        mediaIcon = R.drawable.photo_label;
                    }
                    break;
            }
        }
        return mediaIcon;
    }

    @Override
    public void onClicked(View sourceView, String catId, String subcatId, int position) {
        Context context = sourceView.getContext();
        Intent intent = new Intent(context, ViewArticleStreamSetActivity.class);
        // The URI combines the catId passed to the click, the subCatId stored at construction, and
        // the article guid.
        MlnUri uri = MlnUri.create(catId, subCatId, article.getGuid());
        intent.putExtra(ArticleViewBaseActivity.EXTRA_TARGET_URI, uri);
        context.startActivity(intent);
    }

    @Override
    public void onVisible(View sourceView, String catId, String subcatId, int position) {
    }

    @Override
    public String getId() {
        return delegate.getId();
    }

    @Override
    public Optional<String> getBorderMessage() {
        return delegate.getBorderMessage();
    }

    @Override
    public Optional<String> getDecorationMessage() {
        return delegate.getDecorationMessage();
    }

    @Override
    public Optional<String> getTitle() {
        return delegate.getTitle();
    }

    @Override
    public Optional<String> getDescription() {
        return delegate.getDescription();
    }

    @Override
    public Optional<String> getImageUrl() {
        return delegate.getImageUrl();
    }

    @Override
    public Optional<Integer> getDecorationIconId() {
        return delegate.getDecorationIconId();
    }

    /**
     * Keeps the input order, and an empty list gives an empty immutable list. A null element fails
     * in convertArticle's null check. Every item receives the same category and subcategory ids.
     */
    public static List<StreamItem> convertArticles(Context context, String catId, String subCatId, List<Article> articles) {
        ImmutableList.Builder<StreamItem> builder = ImmutableList.builder();
        for (Article article : articles) {
            builder.add(new ArticleStreamItemContainer(context, article, catId, subCatId));
        }
        return builder.build();
    }
}
