/*
 * Reads JSON from an input stream with the shared Gson instance from DataUtils and maps it either
 * to a Feed or to a ContentStructure. Neither method closes the stream or the reader wrapped
 * around it, so the caller owns closing.
 */
package com.obdaro.android.mln.content;

import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.ContentStructure;
import com.obdaro.android.mln.content.data.Feed;
import com.obdaro.android.tools.data.DataUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class ContentParser {

    public static FeedParsingResult parseFeedToArticles(final InputStream source)
            throws IOException {
        Gson gson = DataUtils.gson();
        Feed feed = gson.fromJson(new InputStreamReader(source), Feed.class);
        // Only the feed's first image, first description and items are kept; the rest of the
        // parsed Feed is dropped.
        return new FeedParsingResult(feed.getFirstImage(), feed.getFirstDescription(), feed.getItems());
    }

    public static List<Category> parseCategories(final InputStream source)
            throws IOException {
        Gson gson = DataUtils.gson();
        ContentStructure contentStructure = gson.fromJson(new InputStreamReader(source), ContentStructure.class);
        return contentStructure.getCategories();
    }

}
