/*
 * Declares lookups of plan templates by ad type, configurations by network, type and tag, and
 * resolved plans.
 */
package com.obdaro.android.mediation.plans;

import com.obdaro.android.mediation.MediatedAdType;

public interface Blueprint {

    PlanTemplate getPlanTemplate(MediatedAdType key);

    Configuration getConfig(String adNetworkId, MediatedAdType adTypeId, String tag);

    Plan getResolvedPlan(MediatedAdType adTypeId, String tag);
}
