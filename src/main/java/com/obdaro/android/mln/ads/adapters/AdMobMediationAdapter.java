/*
 * Wraps a Google Mobile Ads AdView for GoogleMediationAdapter. The constructor fixes the ad unit
 * and size, attachMediationTargeting builds the AdRequest from network extras and location, and
 * loadAdRequest sends the last request built. Targeting must be attached before loading, since
 * mAdRequest stays null until then.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.location.Location;
import android.view.View;

import com.obdaro.android.mln.ads.mediation.MediatorId;
import com.obdaro.android.tools.data.Preconditions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * An adapter for the GoogleMediationAdapter that provides AdMob ads.
 */
public class AdMobMediationAdapter implements GoogleMediationAdapter.GmAdAdapter {

  private AdRequest mAdRequest;

  final private AdView mAdView;

  public AdMobMediationAdapter(final Activity activity, final MediatorId id,
                               final AdSize adSize) {
    mAdView = new AdView(activity);
    mAdView.setAdUnitId(id.getValue());
    mAdView.setAdSize(adSize);
  }

  @Override
  public void attachMediationTargeting(final List<NetworkExtras> extras, final Location location) {
    // copyOf snapshots the caller's list, so later changes to it don't reach this request; Guava
    // rejects a null list or a null element with NullPointerException.
    final ImmutableList<NetworkExtras> extraList = ImmutableList.copyOf(extras);
    final AdRequest.Builder requestBuilder = new AdRequest.Builder();
    for (final NetworkExtras ne : extraList) {
      requestBuilder.addNetworkExtras(ne);
    }
    if (location != null) {
      requestBuilder.setLocation(location);
    }
    mAdRequest = requestBuilder.build();
  }

  @Override
  public View getAdView() {
    return mAdView;
  }

  @Override
  public void setAdListener(final AdListener listener) {
    // The main-thread check runs before the listener is set on the AdView.
    Preconditions.checkOnMainThread();
    mAdView.setAdListener(listener);
  }

  @Override
  public void loadAdRequest() {
    mAdView.loadAd(mAdRequest);
  }

}
