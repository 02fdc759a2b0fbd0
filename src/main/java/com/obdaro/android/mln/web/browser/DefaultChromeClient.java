/*
 * Forwards video and file-picker requests from a WebView's chrome client to a host object held
 * only by weak reference. Every forwarding method looks the host up first; once the host has been
 * collected, the getters return null and the other calls do nothing. The three openFileChooser
 * overloads all end in the two-argument form, which is the only one that reaches the host.
 */
package com.obdaro.android.mln.web.browser;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.lang.ref.WeakReference;

public class DefaultChromeClient extends WebChromeClient {


    public static interface WebChromeDefaultSupportCallback {

        public Bitmap getDefaultVideoPoster();

        public View getVideoLoadingProgressView();

        public void onHideCustomView();

        public void onPickFileRequested(ValueCallback<Uri> uploadFile, String accept);

        public void onShowCustomView(View view, CustomViewCallback callback);


    }

    /**
     * Re-read and null-checked on every use, because the host may be collected between calls.
     */
    private WeakReference<WebChromeDefaultSupportCallback> mActivity = null;

    public DefaultChromeClient(WebChromeDefaultSupportCallback activity) {
        mActivity = new WeakReference<WebChromeDefaultSupportCallback>(
                activity);
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // Stays null when the host is gone, so no poster is supplied.
        Bitmap bmp = null;
        WebChromeDefaultSupportCallback act = mActivity.get();
        if (act != null) {
            bmp = act.getDefaultVideoPoster();
        }
        return bmp;
    }

    @Override
    public View getVideoLoadingProgressView() {
        View v = null;
        WebChromeDefaultSupportCallback act = mActivity.get();
        if (act != null) {
            v = act.getVideoLoadingProgressView();
        }
        return v;
    }


    @Override
    public void onHideCustomView() {
        WebChromeDefaultSupportCallback act = mActivity.get();
        if (act != null) {
            act.onHideCustomView();
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        WebChromeDefaultSupportCallback act = mActivity.get();
        if (act != null) {
            act.onShowCustomView(view, callback);
        }
    }

    // FILE CHOOSING SUPPORT, HANDED TO THE CALLBACK

    /**
     * Handle file inputs; the accept type and capture hints are ignored.
     *
     * @param uploadFile
     * @param acceptType
     * @param capture
     */
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        // Goes through the one-argument overload, so the host receives an empty accept string and
        // never sees the capture value.
        this.openFileChooser(uploadFile);
    }

    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
        WebChromeDefaultSupportCallback act = mActivity.get();
        if (act != null) {
            act.onPickFileRequested(uploadFile, acceptType);
        }
    }

    public void openFileChooser(ValueCallback<Uri> uploadFile) {
        // Uses an empty accept type, so the host sees the same value here as for the
        // three-argument form.
        openFileChooser(uploadFile, "");
    }

}
