/*
 * Extends the banner adapter contract with a show call for interstitials.
 */
package com.obdaro.android.mediation.adapters;

public interface InterstitialClientAdapter extends BannerClientAdapter {

    void show();
}
