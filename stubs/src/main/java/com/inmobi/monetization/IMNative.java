// Stand-in for the InMobi SDK: a native ad. No ad network is reachable here: every
// load reports no fill to the listener at once.
package com.inmobi.monetization;

import android.view.ViewGroup;

import java.util.Map;

public class IMNative {

    private final IMNativeListener mListener;

    public IMNative(IMNativeListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        if (mListener != null) {
            mListener.onNativeRequestFailed(IMErrorCode.NO_FILL);
        }
    }

    /**
     * Always null in this stub, where InMobi's returns the loaded ad's content.
     */
    public String getContent() {
        return null;
    }

    public void handleClick(Map<String, String> params) {
    }

    public void attachToView(ViewGroup view) {
    }
}
