// Stand-in for the InMobi SDK: native ad callbacks.
package com.inmobi.monetization;

public interface IMNativeListener {

    void onNativeRequestFailed(IMErrorCode errorCode);

    void onNativeRequestSucceeded(IMNative nativeAd);
}
