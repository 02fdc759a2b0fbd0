/*
 * Finds the first media entry whose MIME type matches a given string, ignoring case. It searches
 * an article's media, a list of items, or a single item. The overloads chain from article to list
 * to item, and the search stops at the first match in item order, then entry order.
 */
package com.obdaro.android.mln.video;

import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Article.MediaEntry;
import com.obdaro.android.mln.content.data.Article.MediaItem;

import java.util.List;

public class VideoItemUtils {
    public static final String YOUTUBE_MIME = "doapp/youtube";

    public static MediaEntry getFirstEntryOfMimeType(String mime, Article item) {
        List<MediaItem> items = item.getMedia();
        return getFirstEntryOfMimeType(mime, items);
    }

    /**
     * Returns null for a null or empty list or when no item matches; an earlier item's match wins
     * over later ones.
     */
    public static MediaEntry getFirstEntryOfMimeType(String mime, List<MediaItem> items) {
        MediaEntry result = null;
        if (items != null && !items.isEmpty()) {
            for (MediaItem i : items) {
                result = getFirstEntryOfMimeType(mime, i);
                if (result != null) break;
            }
        }
        return result;
    }

    public static MediaEntry getFirstEntryOfMimeType(String mime, MediaItem item) {
        MediaEntry result = null;
        List<MediaEntry> entries = item.getEntries();
        if (entries != null) {
            for (MediaEntry entry : entries) {
                String entryMime = entry.getMimeType();
                // Entries with a null MIME type are skipped, and the comparison ignores case, so
                // "Video/MP4" matches "video/mp4". The mime argument must not be null.
                if (entryMime != null && entryMime.toLowerCase().equals(mime.toLowerCase())) {
                    result = entry;
                    break;
                }
            }
        }
        return result;
    }

    public static boolean hasMediaItemOfMimeType(String mimeType, List<MediaItem> items) {
        return (getFirstEntryOfMimeType(mimeType, items) != null);
    }
}
