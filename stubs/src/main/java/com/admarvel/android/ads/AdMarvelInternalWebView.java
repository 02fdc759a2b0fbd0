// Stand-in for the AdMarvel SDK: the web view that shows a rich ad and plays its audio.
// No rich ad is ever shown here; audio calls report that audio is not available.
package com.admarvel.android.ads;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

public class AdMarvelInternalWebView extends WebView {

    private static final String TAG = "AdMarvel";

    public String audioStartedCallback;
    public String audioCachedCallback;
    public String audioCompletedCallback;
    public String audioPositionChangeCallback;

    private boolean mSignalShutdown;

    public AdMarvelInternalWebView(Context context) {
        super(context);
    }

    public boolean isSignalShutdown() {
        return mSignalShutdown;
    }

    public void signalShutdown() {
        mSignalShutdown = true;
    }

    public void playAudio(String url, boolean autoPlay, boolean controls, boolean loop, boolean position,
                          String startStyle, String stopStyle, int positionUpdatePeriodMs) {
        raiseError("Audio playback is not available", "playAudio");
    }

    public void cacheAudio(String url) {
        raiseError("Audio caching is not available", "cacheAudio");
    }

    public void stopAudio() {
    }

    public int getAudioPosition() {
        return 0;
    }

    public void raiseError(String message, String action) {
        Log.w(TAG, action + ": " + message);
    }

    public void injectJavaScript(String script) {
        if (!mSignalShutdown) {
            loadUrl("javascript:" + script);
        }
    }
}
