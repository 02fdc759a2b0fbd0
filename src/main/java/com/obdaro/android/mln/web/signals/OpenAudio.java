/*
 * Builds a service intent that queues every playable audio entry found across a list of articles
 * and points the player at one of them. Entries are gathered article by article from a media
 * iterator. The start position is the target article's offset in the combined queue plus the index
 * given at construction. handleIntent then starts the streaming service with that intent.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.content.Articles;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.radio.PlayableAudioEntries;
import com.obdaro.android.mln.radio.PlayableAudioEntry;
import com.obdaro.android.mln.radio.StreamingAudioService;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.Nullable;

public class OpenAudio extends OpenSignal {

    /**
     * Position of the wanted entry within the target article's own entries, not within the whole
     * queue.
     */
    private final int index;

    public OpenAudio(final int index){
        this.index = index;
    }

    @Override
    public Optional<Intent> getIntent(final Context context,
                                      final Subcategory subcategory,
                                      final Article article,
                                      @Nullable ImmutableList<Article> articleList) {
        return buildIntent(context, subcategory, article, articleList);
    }

    public Optional<Intent> buildIntent(final Context context,
                                        final Subcategory subcategory,
                                        final Article article,
                                        @Nullable ImmutableList<Article> articleList){
        // With no list, only the given article is scanned, so the start position is simply index.
        if (articleList == null){
            articleList = ImmutableList.of(article);
        }
        int playIndex = -1;

        int articleIndex = 0;
        int mediaCount = 0;
        ArrayList<PlayableAudioEntry> playables = new ArrayList<>();
        Iterator<ImmutableList<Article.MediaItem>> iter =
                Articles.getMediaIterator(articleList, Article.MediaItem.MediaType.AUDIO, Article.MediaItem.MediaType.IMAGE);
        // articleIndex pairs each media list with an article, so the iterator must yield one list
        // per article in list order. An extra list would make get fail with an index out of range.
        while(iter.hasNext()){
            Article currentArticle = articleList.get(articleIndex);
            ImmutableList<Article.MediaItem> articleMedia = iter.next();
            ImmutableList<PlayableAudioEntry> parsedPlayables =
                    ImmutableList.copyOf(PlayableAudioEntries.parseFromMediaItems(subcategory,
                            currentArticle.getTitle(),
                            currentArticle.getAuthor(),
                            articleMedia)
                    );
            if (currentArticle.equals(article)){
                // Set before mediaCount grows, so mediaCount counts only earlier articles here.
                // Example: earlier articles give 2 entries and the target index is 1, so playIndex
                // is 3. It stays -1 if no article equals the target; if several do, the last one
                // wins.
                playIndex = mediaCount + index;
            }
            articleIndex+=1;
            mediaCount += parsedPlayables.size();
            playables.addAll(parsedPlayables);
        }
        Optional<Intent> oIntent = Optional.absent();
        // With no entries, no intent is built and the Optional stays absent.
        if (playables.size()>0) {
            Intent intent = new Intent(context, StreamingAudioService.class);
            intent.setAction(StreamingAudioService.ACTION_START);
            intent.putExtra(StreamingAudioService.EXTRA_PLAYABLES, playables);
            intent.putExtra(StreamingAudioService.EXTRA_PLAY_INDEX, playIndex);
            oIntent = Optional.of(intent);
        }
        return oIntent;
    }

    @Override
    public void handleIntent(Context context, Intent intent) {
        context.startService(intent);
    }

    public int getTargetIndex() {
        return index;
    }
}
