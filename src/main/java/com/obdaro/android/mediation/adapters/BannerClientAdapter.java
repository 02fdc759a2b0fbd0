package com.obdaro.android.mediation.adapters;

import android.view.View;

/**
 * Mediator creates implementations by reflection from a class name, so each one needs an
 * accessible no-argument constructor.
 */
public interface BannerClientAdapter extends BaseClientAdapter {

    /**
     * Get the view representing the loaded ad.
     *
     * @return The view representing the loaded ad.
     */
    View getAdView();

    /**
     * Returns a text description of the currently loaded ad network.
     *
     * @return The ad network description
     */
    String getActiveNetworkName();

    /**
     * Report an impression.
     */
    void onImpression();

    String getDebugId();

    /**
     * The interval, in number of refreshes, at which this ad should be displayed.
     *
     * @return The interval at which to show this ad in number of refreshes.
     */
    int getDisplayInterval();
}
