/*
 * Shows one interstitial ad as a pager page and carries the ad in its arguments bundle as a
 * Serializable, so it survives fragment recreation.
 */
package com.obdaro.android.mln.articles.web;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.InterstitialAdView;

public class InterstitialAdFragment extends Fragment {

    private static final String AD_ARG = InterstitialAdFragment.class.getCanonicalName() + ".AD_ARG";


    /**
     * The ad is stored only in the arguments, so fragments must be created here for getAd and
     * onCreateView to find it.
     */
    public static InterstitialAdFragment newInstance(final AdagogoAd ad) {
        final InterstitialAdFragment f = new InterstitialAdFragment();
        final Bundle args = new Bundle();
        args.putSerializable(AD_ARG, ad);

        f.setArguments(args);
        return f;
    }


    public AdagogoAd getAd() {
        AdagogoAd result = null;
        result = (AdagogoAd) getArguments().getSerializable(AD_ARG);

        return result;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Builds the view in code from the container's context; the inflater is not used.
        final InterstitialAdView adView = new InterstitialAdView(container.getContext());
        adView.setAd((AdagogoAd) getArguments().getSerializable(AD_ARG));

        return adView;
    }


    /**
     * Reports the ad as shown when this fragment becomes visible to the user.
     *
     * @param isVisibleToUser true if this fragment is visible to the user, false otherwise.
     */
    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser)
    {
        if (isVisibleToUser)
        {
            // Each call with true reports the ad, so returning to the page reports it again.
            getAd().shown(getActivity());
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The saved bundle therefore always holds at least this entry.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

}
