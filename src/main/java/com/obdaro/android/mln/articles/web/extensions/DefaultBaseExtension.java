package com.obdaro.android.mln.articles.web.extensions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import javax.annotation.Nonnull;

/**
 * The last extension of an {@link ExtensibleWebClient}: a url no other extension handled is
 * handed to the application the system picks for viewing it (the browser for web pages).
 */
public class DefaultBaseExtension implements WebViewExtension {
    private static final String TAG = DefaultBaseExtension.class.getSimpleName();

    @Nonnull
    @Override
    public ProcessingStatus processUrlLoad(WebView page, String url) {
        final Context context = page.getContext();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK;
        // without it Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No application can view url: " + url);
        }
        // Reports HANDLED even when no application could open the url, so the web view never loads
        // it itself.
        return ProcessingStatus.HANDLED;
    }
}
