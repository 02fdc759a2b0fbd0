package com.obdaro.android.mln.content;

import com.obdaro.android.mln.content.data.Article;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utilities for handling content articles
 */
public class Articles {

    /**
     * Search list of articles for an article we are looking for by its GUID
     *
     * @param guid     GUID of article to look for
     * @param articles List to search for article
     * @return Optional article instance
     */
    public static Optional<Article> getArticle(String guid, List<Article> articles) {
        // Returns the first match in list order, so only the earliest of duplicate GUIDs is found.
        // The result is absent for an empty list or when nothing matches.
        return Iterables.tryFind(articles, getTypePredicate(guid));
    }

    /**
     * Predicate for searching for an article with a specific GUID string.
     *
     * @param guid string guid to be searched for
     * @return predicate for searching for an article with a specific guid string
     */
    public static Predicate<Article> getTypePredicate(final String guid) {
        return new Predicate<Article>() {
            @Override
            public boolean apply(@Nullable final Article article) {
                // Null entries never match. Otherwise the match is a plain equals on the article's
                // GUID.
                return (article != null) && article.getGuid().equals(guid);
            }
        };
    }

    /**
     * Retrieves a predicate function that can be used to filter
     * articles by their publish date.
     *
     * @param epoch unix timestamp epoch to compare against
     * @return predicate function that determines if the article was
     * published after {@param epoch}
     */
    public static Predicate<Article> getNewerThan(final long epoch) {
        return new Predicate<Article>() {
            @Override
            public boolean apply(@Nullable Article article) {
                final Optional<Long> articleEpoch = article.getPubEpoch();
                // The comparison is strict, and articles without a publish epoch never pass. With
                // epoch 1000, an article at 1000 is dropped and one at 1001 is kept.
                return articleEpoch.isPresent()
                       && articleEpoch.get() > epoch;
            }
        };
    }

    /**
     * convenience method for filtering the collection of articles after
     * the given date
     *
     * @param articles collection from which to filter out older articles
     * @param epoch    unix timestamp epoch to filter before
     * @return iterable of articles filter out by the given epoch
     */
    public static Iterable<Article> filterAfterDate(Iterable<Article> articles, long epoch) {
        final Predicate<Article> newerThan = getNewerThan(epoch);
        // This is a lazy view. The predicate runs on each iteration, and later changes to the
        // source show through.
        return Iterables.filter(articles, newerThan);
    }

    /**
     * Yields one list per source article, in the same order, so the nth list belongs to the nth
     * article. A null article gives an empty list rather than being skipped, which keeps that
     * alignment.
     */
    public static Iterator<ImmutableList<Article.MediaItem>> getMediaIterator(
            Iterable<Article> articles,
            final Article.MediaItem.MediaType... mediaTypes) {
        final Iterator<Article> articleIterator = articles.iterator();
        return new Iterator<ImmutableList<Article.MediaItem>>() {
            @Override
            public boolean hasNext() {
                return articleIterator.hasNext();
            }

            @Nonnull
            @Override
            public ImmutableList<Article.MediaItem> next() {
                ImmutableList<Article.MediaItem> mediaItems = ImmutableList.of();
                final Article thisArticle = articleIterator.next();
                if (thisArticle != null) {
                    // The media is snapshotted when this element is produced, so later changes to
                    // the article are not seen.
                    mediaItems = ImmutableList.copyOf(thisArticle.getMedia(mediaTypes));
                }
                return mediaItems;
            }

            @Override
            public void remove() {
            }
        };
    }

}
