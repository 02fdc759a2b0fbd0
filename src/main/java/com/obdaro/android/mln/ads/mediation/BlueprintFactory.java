/*
 * Builds one shared Blueprint per ad fill option when the class loads and hands out the matching
 * instance through getInstance. Each blueprint registers which adapter class serves each network
 * id, under the banner ad type and the default advice tag. It then adds a banner plan template
 * that lists those network ids in order.
 */
package com.obdaro.android.mln.ads.mediation;

import com.obdaro.android.mediation.MediatedAdType;
import com.obdaro.android.mediation.plans.Blueprint;
import com.obdaro.android.mediation.plans.ConfigurableBlueprint;
import com.obdaro.android.mediation.plans.PlanTemplate;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.ads.adapters.AdagogoAdapter;
import com.obdaro.android.mln.ads.adapters.GoogleMediationAdapter;
import com.obdaro.android.mln.ads.adapters.MLNAdvice;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

public class BlueprintFactory {

    private static final Blueprint adagogoBp;
    private static final Blueprint adagogoAndBackfillBp;
    private static final Blueprint backfillBp;
    private static final Blueprint emptyBp;

    static {
        // Nothing is added to the empty blueprint, which getInstance returns for any option
        // without its own case.
        emptyBp = new ConfigurableBlueprint();
        adagogoAndBackfillBp = setupAdagogoAndBackfill();
        backfillBp = setupBackfillOnly();
        adagogoBp = setupAdagogoOnly();
    }

    public static Blueprint getInstance(AdNetworkFillOption option) {
        // Rejects null up front; a switch on a null enum would otherwise throw a bare
        // NullPointerException.
        Preconditions.checkNotNull(option);
        Blueprint result;
        switch (option) {
            case ADAGOGO_ONLY:
                result = adagogoBp;
                break;
            case ADAGOGO_AND_BFILL:
                result = adagogoAndBackfillBp;
                break;
            // DFP_ONLY maps to the AdMob-keyed backfill blueprint; GoogleMediationAdapter and
            // MediatorFactory then pick the DFP ad unit and view from the same option.
            case DFP_ONLY:
                result = backfillBp;
                break;
            default:
                result = emptyBp;
        }
        return result;
    }

    /**
     * The ADMOB id is backed by GoogleMediationAdapter, so backfill requests go through the Google
     * ads SDK.
     */
    private static Blueprint setupAdagogoAndBackfill() {
        ConfigurableBlueprint adagogoBfill = new ConfigurableBlueprint();
        // configure ad networks
        adagogoBfill.addConfig(AdNetworkType.ADMOB.getId(), MediatedAdType.BANNER.getId(), MLNAdvice.DEFAULT_TAG,
                GoogleMediationAdapter.class.getCanonicalName());
        adagogoBfill.addConfig(AdNetworkType.ADAGOGO.getId(), MediatedAdType.BANNER.getId(), MLNAdvice.DEFAULT_TAG,
                AdagogoAdapter.class.getCanonicalName());
        // banner plan: Adagogo first, then AdMob
        adagogoBfill.addPlanTemplate(new PlanTemplate(MediatedAdType.BANNER, Lists.newArrayList(AdNetworkType.ADAGOGO.getId(),
                AdNetworkType.ADMOB.getId())));
        return adagogoBfill;
    }

    /**
     * Same shape as the combined blueprint, with only the ADAGOGO config and a one-entry plan.
     */
    private static Blueprint setupAdagogoOnly() {
        ConfigurableBlueprint adagogoOnly = new ConfigurableBlueprint();
        adagogoOnly.addConfig(AdNetworkType.ADAGOGO.getId(), MediatedAdType.BANNER.getId(), MLNAdvice.DEFAULT_TAG,
                AdagogoAdapter.class.getCanonicalName());
        adagogoOnly.addPlanTemplate(new PlanTemplate(MediatedAdType.BANNER, Lists.newArrayList(AdNetworkType.ADAGOGO.getId())));
        return adagogoOnly;
    }

    /**
     * Backfill only: a single ADMOB config served by GoogleMediationAdapter and a one-entry plan.
     */
    private static Blueprint setupBackfillOnly() {
        ConfigurableBlueprint bfill = new ConfigurableBlueprint();
        bfill.addConfig(AdNetworkType.ADMOB.getId(), MediatedAdType.BANNER.getId(), MLNAdvice.DEFAULT_TAG,
                GoogleMediationAdapter.class.getCanonicalName());
        bfill.addPlanTemplate(new PlanTemplate(MediatedAdType.BANNER, Lists.newArrayList(AdNetworkType.ADMOB.getId())));
        return bfill;
    }

}
