/*
 * Callbacks a radar layer uses to report a load starting and its outcome.
 */
package com.obdaro.android.mln.weather.radar;

public interface RadarLoadingDelegate {
    void loadingStarted();

    void loadingFailed();

    void loadingFinished();
}
