/*
 * Base for signals that open something from an mln URL. create reads the type parameter plus index
 * or url, and picks OpenMedia for image or video, OpenAudio for audio and OpenBrowser for url.
 * Each subclass here builds an Intent in getIntent and launches one in handleIntent.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Article.MediaItem;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

public abstract class OpenSignal {
    private static final String TYPE_URL = "url";
    private static final String TYPE_AUDIO = "audio";
    private static final String TYPE_IMAGE = "image";
    private static final String TYPE_VIDEO = "video";
    private static final String URL_KEY = "url";
    private static final String TYPE_KEY = "type";
    private static final String INDEX_KEY = "index";

    public static Optional<OpenSignal> create(final PreSignal preSignal) {
        OpenSignal result = null;
        if (preSignal.isMLNSignal()) {
            final Map<String, String> params = preSignal.getParameters();
            // Type matching is exact and case-sensitive, so a type of IMAGE or Url picks no branch
            // and the result stays absent.
            if (!params.isEmpty() && params.get(TYPE_KEY) != null) {
                switch (params.get(TYPE_KEY)) {
                    case TYPE_IMAGE:
                    case TYPE_VIDEO:
                        try {
                            // Upper-cases the lower-case type to reach the enum constant. Example:
                            // type=image&index=2 yields OpenMedia(IMAGE, 2). A missing or
                            // non-numeric index, or a type with no enum constant, is caught and
                            // leaves the result null.
                            final MediaItem.MediaType type = MediaItem.MediaType.valueOf(params.get(TYPE_KEY).toUpperCase(Locale.US));
                            final int index = Integer.parseInt(params.get(INDEX_KEY));
                            result = new OpenMedia(type,index);
                        } catch (Throwable t){
                        }
                        break;
                    case TYPE_AUDIO:
                        try {
                            // A missing index passes null to parseInt, which throws
                            // NumberFormatException and is caught just like a non-numeric value.
                            final int index = Integer.parseInt(params.get(INDEX_KEY));
                            result = new OpenAudio(index);
                        } catch (NumberFormatException e) {
                        }
                        break;
                    case TYPE_URL:
                        final String url = params.get(URL_KEY);
                        result = new OpenBrowser(url);
                        break;
                }
            }
        }
        return Optional.fromNullable(result);
    }

    public abstract Optional<Intent> getIntent(final Context context, final Subcategory currentSubcategory, final Article currentArticle, @Nullable final ImmutableList<Article> articleList);
    public abstract void handleIntent(final Context context, final Intent intent);
}
