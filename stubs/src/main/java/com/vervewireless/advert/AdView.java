// Stand-in for the rest of the Verve ad SDK (com.vervewireless.advert): the banner view. No ad network is reachable here: every
// request reports that no ad was returned to the registered listener, on the main thread.
package com.vervewireless.advert;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdView extends WebView implements Ad {

    boolean isInterstitialAdView = false;
    boolean overrideUrlLoading = true;

    private final String mBaseUrl;
    private AdListener mAdListener;
    private AdClickedListener mAdClickedListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBaseUrl = null;
    }

    public AdView(Context context, VerveAdApi api) {
        super(context);
        mBaseUrl = api.getBaseUrl();
    }

    public AdView(Context context, String baseUrl) {
        super(context);
        mBaseUrl = baseUrl;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void setAdClickedListener(AdClickedListener adClickedListener) {
        mAdClickedListener = adClickedListener;
    }

    public boolean isAutoHide() {
        return false;
    }

    public void requestAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onNoAdReturned(new AdResponse());
                }
            }
        });
    }

    protected void adPageFinished() {
        if (mAdListener != null) {
            mAdListener.onAdPageFinished();
        }
    }
}
