/*
 * Pairs an ad type with an ordered list of network ids and lets callers step through that list.
 * The list is stored as given, with no copy or null check.
 */
package com.obdaro.android.mediation.plans;

import com.obdaro.android.mediation.MediatedAdType;

import java.util.Arrays;
import java.util.List;

public final class PlanTemplate {

    private MediatedAdType targetType;
    private List<String> adNetworkList;

    public PlanTemplate(MediatedAdType targetType, List<String> adNetworkIdList) {
        this.targetType = targetType;
        this.adNetworkList = adNetworkIdList;
    }

    public MediatedAdType getAdType() {
        return targetType;
    }

    public List<String> getNetworkList() {
        return adNetworkList;
    }

    /**
     * Returns the first id for a null current and the following id otherwise, and null when the
     * list is null or empty, current is last, or current is absent. Example: list [A, B] gives A
     * for null, B for A, null for B; indexOf uses the first match.
     */
    public String getNextNetwork(String current) {
        String result;
        if ((this.adNetworkList == null) || this.adNetworkList.isEmpty()) {
            result = null;
        } else if (current == null) {
            result = this.adNetworkList.get(0);
        } else {
            result = null;
            int index = this.adNetworkList.indexOf(current);
            if ((index >= 0) && (index + 1 < this.adNetworkList.size())) {
                result = this.adNetworkList.get(index + 1);
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return adNetworkList != null && !adNetworkList.isEmpty() ? Arrays.toString(adNetworkList.toArray()) : "<empty plan>";
    }
}
