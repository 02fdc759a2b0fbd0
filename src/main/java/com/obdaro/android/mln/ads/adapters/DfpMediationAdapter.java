/*
 * Wraps a play-services PublisherAdView behind the GmAdAdapter interface of
 * GoogleMediationAdapter. The constructor fixes the ad unit id and size. attachMediationTargeting
 * builds and stores a request from the network extras and the optional location, and loadAdRequest
 * loads that stored request into the view. attachMediationTargeting must therefore run before
 * loadAdRequest, and each call replaces the stored request.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.location.Location;
import android.view.View;

import com.obdaro.android.mln.ads.mediation.MediatorId;
import com.obdaro.android.tools.data.Preconditions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class DfpMediationAdapter implements GoogleMediationAdapter.GmAdAdapter {

    private PublisherAdRequest mAdRequest;
    private final PublisherAdView mAdView;

    public DfpMediationAdapter(Activity activity,
                               MediatorId id, AdSize size) {
        mAdView = new PublisherAdView(activity);
        mAdView.setAdUnitId(id.getValue());
        mAdView.setAdSizes(size);
    }

    @Override
    public void attachMediationTargeting(List<NetworkExtras> mediationChain,
                                         Location detectedLocation) {
        // ImmutableList.copyOf takes a snapshot, so later changes to the caller's list do not
        // affect this request. It throws NullPointerException on a null element.
        ImmutableList<NetworkExtras> extras = ImmutableList
                .copyOf(mediationChain);
        PublisherAdRequest.Builder requestBuilder = new PublisherAdRequest.Builder();
        for (NetworkExtras networkExtra : extras) {
            requestBuilder.addNetworkExtras(networkExtra);
        }
        if (detectedLocation != null) {
            requestBuilder.setLocation(detectedLocation);
        }
        // Replaces any earlier request; loadAdRequest sends whichever request was built last.
        this.mAdRequest = requestBuilder.build();
    }

    @Override
    public View getAdView() {
        return mAdView;
    }

    @Override
    public void setAdListener(AdListener listener) {
        Preconditions.checkOnMainThread();
        mAdView.setAdListener(listener);
    }

    @Override
    public void loadAdRequest() {
        // mAdRequest stays null until attachMediationTargeting has been called.
        mAdView.loadAd(mAdRequest);
    }
}
