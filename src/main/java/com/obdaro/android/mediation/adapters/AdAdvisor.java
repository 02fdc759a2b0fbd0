/*
 * Declares accessors for a content tag, a location and string request parameters.
 */
package com.obdaro.android.mediation.adapters;

import android.location.Location;

import java.util.Map;

public interface AdAdvisor {

    String getContentTag();

    Location getLocation();

    Map<String, String> getAdRequestParams();
}
