/*
 * Opens a URL from an mln signal in whatever activity handles a VIEW intent for it. getIntent
 * builds that intent and handleIntent starts it.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nullable;

public class OpenBrowser extends OpenSignal {
    private String url;

    public OpenBrowser(String url){
        this.url = url;
    }

    @Override
    public Optional<Intent> getIntent(Context context, Subcategory currentSubcategory, Article currentArticle,@Nullable ImmutableList<Article> articleList) {
        Optional<Intent> result = Optional.absent();
        // Any throwable while building the intent leaves the result absent instead of propagating.
        try {
            final Intent intent1 = new Intent();
            intent1.setAction(Intent.ACTION_VIEW);
            intent1.setData(Uri.parse(url));
            result = Optional.of(intent1);
        } catch (Throwable e) {

        }
        return result;
    }

    @Override
    public void handleIntent(Context context, Intent intent) {
        // startActivity throws ActivityNotFoundException when no installed app handles the data.
        context.startActivity(intent);
    }

    public String getTargetUrl() {
        return url;
    }

}
