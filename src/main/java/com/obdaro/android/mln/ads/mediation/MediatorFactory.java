/*
 * Creates the Google ad view wrapper that GoogleMediationAdapter drives, choosing the DFP or AdMob
 * wrapper from the app's ad fill option.
 */
package com.obdaro.android.mln.ads.mediation;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adapters.AdMobMediationAdapter;
import com.obdaro.android.mln.ads.adapters.DfpMediationAdapter;
import com.obdaro.android.mln.ads.adapters.GoogleMediationAdapter;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class MediatorFactory {

    public static final String TAG = MediatorFactory.class.getSimpleName();

    /**
     * Builds a plain AdView with the given unit id and a single size.
     */
    private static ViewGroup getAdMobMediator(Activity act, MediatorId id, AdSize size) {
        AdView adView = new AdView(act);
        adView.setAdUnitId(id.getValue());
        adView.setAdSize(size);
        return adView;
    }

    /**
     * PublisherAdView variant; setAdSizes takes varargs, here a single size.
     */
    private static PublisherAdView getDFPMediator(Activity act, MediatorId id, AdSize size) {
        PublisherAdView adView = new PublisherAdView(act);
        adView.setAdUnitId(id.getValue());
        adView.setAdSizes(size);
        return adView;
    }

    /**
     * Reads the fill option again on each call: DFP_ONLY yields a DfpMediationAdapter, and every
     * other option, including null, yields an AdMobMediationAdapter.
     */
    public static GoogleMediationAdapter.GmAdAdapter getMediatorForId(Activity act, MediatorId id, AdSize size) {
    	AdNetworkFillOption fillOption = AppSettings.getAdOption(act);
		GoogleMediationAdapter.GmAdAdapter result;
    	if (AdNetworkFillOption.DFP_ONLY.equals(fillOption)) {
    		Log.d(TAG, "Creating mediation adapter for DFP");
    		result = new DfpMediationAdapter(act, id, size);
    	}
    	else {
    		Log.d(TAG, "Creating mediation adapter for AdMob");
    		result = new AdMobMediationAdapter(act, id, size);
    	}
        return result;
    }
}
