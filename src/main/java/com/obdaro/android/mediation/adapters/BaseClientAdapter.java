/*
 * Declares the adapter contract: setup hooks (initialize with an Activity, configure), a request
 * factory whose Callable yields an AdResponse, state reporting through AdapterState, a description
 * and destroy.
 */
package com.obdaro.android.mediation.adapters;

import android.app.Activity;
import android.location.Location;

import java.util.Map;
import java.util.concurrent.Callable;

public interface BaseClientAdapter {

    Callable<AdResponse> makeAdRequest(Map<String, String> adRequestParams, Location location);

    AdapterState getState();

    void initialize(Activity context);

    void configure();

    void destroy();

    String getDescription();

    public static enum AdResponse {
        FILLED, NOT_FILLED, ERROR;
    }

    public static enum AdapterState {
        UNCONFIGURED, UNINITIALIZED, READY, BUSY, COOLING_DOWN;
    }
}
