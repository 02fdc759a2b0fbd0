/*
 * Creates the weather-conditions and location-detection services from one Context and hands them
 * out through getters, after registering itself on the given Otto bus.
 */
package com.obdaro.android.mln.services.warden;

import android.content.Context;

import com.obdaro.android.mln.application.location.LocationDetectionService;
import com.obdaro.android.mln.weather.WeatherConditionsService;
import com.squareup.otto.Bus;

public class ServicesWarden {
  private final Bus mServicesBus;
  private WeatherConditionsService mCurrentConditonsService;
  private LocationDetectionService mLocationDetectionService;

  /**
   * Both services are built once here and never replaced in this class, so every getter call
   * returns the same instance.
   */
  public ServicesWarden(Context context, Bus servicesBus) {
    mServicesBus = servicesBus;
    mServicesBus.register(this);
    mCurrentConditonsService = new WeatherConditionsService(context);
    mLocationDetectionService = new LocationDetectionService(context);
  }

  public WeatherConditionsService getCurrentConditonsService() {
    return mCurrentConditonsService;
  }

  public LocationDetectionService getLocationDetectionService() {
    return mLocationDetectionService;
  }
}
