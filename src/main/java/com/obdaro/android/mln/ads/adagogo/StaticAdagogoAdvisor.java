/*
 * Gives the mediation layer fixed request parameters and a location. The constructor stores an
 * immutable copy of the map, so later changes to the caller's map are not seen. The content tag is
 * always "default".
 */
package com.obdaro.android.mln.ads.adagogo;

import android.location.Location;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class StaticAdagogoAdvisor implements AdAdvisor {

    private static final String DEFAULT_TAG = "default";
    private final Map<String, String> advice;
    private final Location            location;

    public StaticAdagogoAdvisor(Map<String, String> advice, Location loc) {
        this.advice = ImmutableMap.copyOf(advice);
        this.location = loc;
    }

    @Override
    public Map<String, String> getAdRequestParams() {
        return advice;
    }

    @Override
    public String getContentTag() {
        return DEFAULT_TAG;
    }

    @Override
    public Location getLocation() {
        return location;
    }
}
