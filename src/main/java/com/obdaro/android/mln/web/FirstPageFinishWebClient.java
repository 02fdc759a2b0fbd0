/*
 * Extends a web client so that the first resource load is reported once to a weakly held callback,
 * and so that each navigation is either passed to the base client's handling or left to load in
 * the view. The routing decision comes from shouldLoadExternally. It combines the client's load
 * mode, set in the constructor or later through setLoadMode, with the view's hit test for what
 * started the navigation.
 */
package com.obdaro.android.mln.web;

import android.util.Log;
import android.webkit.WebView;

import com.obdaro.android.mln.articles.web.extensions.ExtensibleWebClient;

import java.lang.ref.WeakReference;

public class FirstPageFinishWebClient extends ExtensibleWebClient {

    private static final boolean DEBUG = false;

    private static final String TAG = "WebCallback";
    /**
     * With LOAD_NORMAL the hit test decides. The other two modes force the answer whatever was
     * tapped.
     */
    public static final int LOAD_NORMAL = 0;
    public static final int LOAD_FORCE_EXTERNAL = 1;
    public static final int LOAD_FORCE_INTERNAL = 2;

    /**
     * Any mode other than the two forced values, including unknown integers, falls through to the
     * hit-test rule. Example: LOAD_NORMAL with an anchor hit type returns true, while LOAD_NORMAL
     * with a null result or UNKNOWN_TYPE returns false.
     */
    static boolean shouldLoadExternally(int mode, WebView.HitTestResult result) {
        boolean loadExternally = false;
        switch (mode) {
            case LOAD_FORCE_EXTERNAL:
                loadExternally = true;
                break;
            case LOAD_FORCE_INTERNAL:
                loadExternally = false;
                break;
            default:
                if (result != null) {
                    final int hitTestType = result.getType();
                    switch (hitTestType) {
                        case WebView.HitTestResult.UNKNOWN_TYPE:
                        case WebView.HitTestResult.IMAGE_TYPE:
                        case WebView.HitTestResult.EDIT_TEXT_TYPE:
                            loadExternally = false;
                            break;
                        default:
                            loadExternally = true;
                            break;
                    }
                }

        }
        return loadExternally;
    }

    public static interface FirstPageCallback {
        public void onPageLoaded(WebView view, String url);
    }

    private WeakReference<FirstPageCallback> wCallback = null;
    /**
     * Cleared on the first resource load and never reset, so one client instance reports only the
     * first load of its whole lifetime, not the first load of each page.
     */
    private boolean mFirst = true;
    private int mLoadMode = LOAD_NORMAL;

    public FirstPageFinishWebClient(FirstPageCallback callback) {
        wCallback = new WeakReference<FirstPageCallback>(callback);
    }

    public FirstPageFinishWebClient(FirstPageCallback callback, int loadMode) {
        wCallback = new WeakReference<FirstPageCallback>(callback);
        mLoadMode = loadMode;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (mFirst) {
            // Cleared before the callback runs. If the callback was collected, the single report
            // is still used up and nothing is delivered.
            mFirst = false;
            FirstPageCallback cb = wCallback.get();
            if (cb != null) {
                cb.onPageLoaded(view, url);
            }
        }
        super.onLoadResource(view, url);
    }

    public void setLoadMode(int mode) {
        mLoadMode = mode;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(TAG, "shouldOVerrideUrlLoading url: " + url);
        boolean handled = false;
        final WebView.HitTestResult hitTest = view.getHitTestResult();
        // Only this branch returns true. Stream URLs matched below, including .m3u8 since it
        // contains .m3u, still return false.
        if (shouldLoadExternally(mLoadMode, hitTest)) {
            super.shouldOverrideUrlLoading(view, url);
            handled = true;
        } else if(url.contains(".m3u") || url.contains("rtsp://") ) {
            // streams are passed to the base client, but the page still loads internally
            super.shouldOverrideUrlLoading(view, url);
        }
        return handled;
    }
}
