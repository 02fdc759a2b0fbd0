/*
 * Sends each URL a WebView is about to load through a chain of WebViewExtension hooks, in the
 * order they were added. The first extension that answers HANDLED ends the chain. If the list is
 * empty, or every extension answers CONTINUE, the URL goes to a built-in default extension.
 */
package com.obdaro.android.mln.articles.web.extensions;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

public class ExtensibleWebClient extends WebViewClient {
    private static final String TAG = ExtensibleWebClient.class.getSimpleName();
    /**
     * Never modified in place: add and remove build a new immutable list and swap it in, so a loop
     * already running keeps the list it started with.
     */
    private List<WebViewExtension> mExtensions;
    private WebViewExtension mDefaultExtension;

    public ExtensibleWebClient() {
        super();
        mExtensions = ImmutableList.of();
        mDefaultExtension = new DefaultBaseExtension();
    }

    /**
     * A null extension throws NullPointerException. The same instance can be added twice, and it
     * is then consulted twice.
     */
    public void addExtension(WebViewExtension ext) {
        ImmutableList.Builder<WebViewExtension> builder = ImmutableList.builder();
        builder.addAll(mExtensions);
        builder.add(Preconditions.checkNotNull(ext));
        mExtensions = builder.build();
    }

    /**
     * Drops every entry equal to ext, duplicates included. An extension that is not in the list
     * leaves it unchanged.
     */
    public void removeExtension(WebViewExtension ext) {
        ImmutableList.Builder<WebViewExtension> builder = ImmutableList.builder();
        builder.addAll(Iterables.filter(mExtensions, Predicates.not(Predicates.equalTo(ext))));
        mExtensions = builder.build();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        WebViewExtension.ProcessingStatus status = WebViewExtension.ProcessingStatus.CONTINUE;
        List<WebViewExtension> activeExtensions = ImmutableList.copyOf(mExtensions);

        ExtensionLoop:
        for (WebViewExtension ext : activeExtensions) {
            status = ext.processUrlLoad(view, url);
            if (status.equals(WebViewExtension.ProcessingStatus.HANDLED)) {
                Log.d(TAG, "Url: " + url + " handled by extension: " + ext);
                break ExtensionLoop;
            }
        }

        // With only two enum values, reaching here as CONTINUE means no extension claimed the URL.
        // This includes the empty-list case, where status keeps its initial CONTINUE.
        if (WebViewExtension.ProcessingStatus.CONTINUE.equals(status)) {
            mDefaultExtension.processUrlLoad(view, url);
        }

        // Always true, so the WebView never loads the URL on its own; any loading is left to the
        // extensions.
        return true;
    }
}
