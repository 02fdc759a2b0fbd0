/*
 * Chooses the single audio or video entry of an article most likely to play on the current device.
 * It gathers every entry from the article's audio and video media items. One entry is returned
 * as-is if it is audio or video. With several entries, each audio or video entry is scored by MIME
 * type and the highest score wins.
 */
package com.obdaro.android.mln.video;

import com.obdaro.android.mln.content.data.Article;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

public class VideoFilter {

    private static String MIME_3GP = "video/3gpp";
    private static int RANK_3GP = 4;

    private static String MIME_MP4 = "video/mp4";
    private static int RANK_MP4 = 5;

    private static String MIME_WEBM = "video/webm";
    private static int RANK_WEBM_ICECREAM = 5;
    private static int RANK_WEBM_ELSE = 2;

    private static int RANK_OTHER_VIDEOMIME = 1;
    private static int RANK_OTHER = 0;


    /**
     * Returns null for a null article, no entries, or no audio or video entry among them.
     */
    public static Article.MediaEntry getMostCompatibleVideoEntry(Article item) {
        Article.MediaEntry toReturn = null;
        List<Article.MediaEntry> entries;

        if (item == null) {
            return null;
        } else {
            entries = new ArrayList<Article.MediaEntry>();
            Iterable<Article.MediaItem> mis = item.getMedia(Article.MediaItem.MediaType.AUDIO, Article.MediaItem.MediaType.VIDEO);
            if (!Iterables.isEmpty(mis)) {
                for (Article.MediaItem mi : mis) {
                    List<Article.MediaEntry> mes = mi.getEntries();
                    if (mes != null && !mes.isEmpty()) {
                        entries.addAll(mes);
                    }
                }
            }
        }

        if (entries == null || entries.isEmpty()) {
            toReturn = null;
        } else if (entries.size() == 1) {
            Article.MediaEntry e = entries.get(0);
            if (Article.MediaItem.MediaType.VIDEO.equals(e.getMediaClass()) || Article.MediaItem.MediaType.AUDIO.equals(e.getMediaClass())) {
                toReturn = e;
            } else {
                toReturn = null;
            }
        } else {
            List<Article.MediaEntry> candidates = new ArrayList<Article.MediaEntry>();
            List<Integer> ranking = new ArrayList<Integer>();
            for (Article.MediaEntry e : entries) {
                Article.MediaItem.MediaType type = e.getMediaClass();
                if (type.equals(Article.MediaItem.MediaType.VIDEO) || type.equals(Article.MediaItem.MediaType.AUDIO)) {
                    int rank = RANK_OTHER;
                    String mimeType = e.getMimeType();
                    if (mimeType != null && mimeType.length() > 0) {
                        if (MIME_WEBM.equals(mimeType)) {
                            // WebM scores 5 on API 14 and up, equal to MP4, but only 2 below that,
                            // under 3GP's 4. For example, with a WebM entry and a 3GP entry on API
                            // 13, the 3GP entry is chosen.
                            if (android.os.Build.VERSION.SDK_INT > 13) {
                                rank = RANK_WEBM_ICECREAM;
                            } else {
                                rank = RANK_WEBM_ELSE;
                            }
                        } else if (MIME_3GP.equals(mimeType)) {
                            rank = RANK_3GP;
                        } else if (MIME_MP4.equals(mimeType)) {
                            rank = RANK_MP4;
                        } else if (mimeType.startsWith("video")) {
                            rank = RANK_OTHER_VIDEOMIME;
                        }
                    }
                    // Audio or video entries with an unrecognised or empty MIME type still become
                    // candidates, with rank 0.
                    candidates.add(e);
                    ranking.add(rank);
                }
            }
            if (!candidates.isEmpty()) {
                // Starting at -1 lets a rank-0 candidate still be chosen. The strict > keeps the
                // earliest of equal ranks: for MP4 then WebM on API 14 and up, both score 5 and
                // the MP4 entry wins.
                int highestIndex = -1;
                int highestValue = -1;
                for (int i = 0; i < ranking.size(); i++) {
                    int value = ranking.get(i);
                    if (value > highestValue) {
                        highestIndex = i;
                        highestValue = value;
                    }
                }
                toReturn = candidates.get(highestIndex);
            }
        }
        return toReturn;
    }
}
