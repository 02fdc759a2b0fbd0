// Stand-in for the AdMarvel SDK: its banner view. No ad network is reachable here: every
// request reports no ad found to the registered listener, on the main thread.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.Map;

public class AdMarvelView extends FrameLayout {

    public static final int NO_AD_FOUND_ERROR_CODE = 204;

    private AdMarvelViewListener mListener;

    public AdMarvelView(Context context) {
        super(context);
    }

    public static void initialize(Activity activity, Map<String, String> publisherIds) {
    }

    public void setListener(AdMarvelViewListener listener) {
        mListener = listener;
    }

    /**
     * Fetches nothing: it always posts onRequestAd then onFailedToReceiveAd with 204 and
     * NO_AD_FOUND on the main thread, unlike the AdMarvel SDK, which asks its servers for an ad.
     */
    public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId, Activity activity) {
        final AdMarvelViewListener listener = mListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRequestAd(AdMarvelView.this);
                    listener.onFailedToReceiveAd(AdMarvelView.this, NO_AD_FOUND_ERROR_CODE,
                            AdMarvelUtils.ErrorReason.NO_AD_FOUND);
                }
            }
        });
    }

    public interface AdMarvelViewListener {
        void onClickAd(AdMarvelView adMarvelView, String clickUrl);

        void onClose();

        void onExpand();

        void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason);

        void onReceiveAd(AdMarvelView adMarvelView);

        void onRequestAd(AdMarvelView adMarvelView);
    }
}
