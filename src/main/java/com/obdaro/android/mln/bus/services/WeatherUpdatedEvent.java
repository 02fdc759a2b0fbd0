/*
 * Bus event describing a weather refresh: optional weather data for a location, the units it uses,
 * the postal code used for the fetch, a default postal code, and whether device location is
 * preferred. It is filled through the nested Builder, whose build() copies each field into a new
 * event. Fields that were never set stay null, and the device-location flag stays false.
 */
package com.obdaro.android.mln.bus.services;

import com.obdaro.android.mln.weather.WeatherUnit;
import com.obdaro.android.mln.weather.data.WeatherLocationData;
import com.google.common.base.Optional;

public class WeatherUpdatedEvent {
    /**
     * Null, not Optional.absent(), when Builder.data(...) was not called.
     */
    private Optional<WeatherLocationData> mData;
    private WeatherUnit mUnits;
    private String mActiveWeatherPostalCode;
    private boolean mUseDeviceLocation;
    private String mDefaultPostalCode;

    public Optional<WeatherLocationData> getWeatherData() {
        return mData;
    }

    public WeatherUnit getUnits() {
        return mUnits;
    }

    /**
     * Returns the postal code currently being actively used to fetch weather data.
     */
    public String getActivePostalCode() {
        return mActiveWeatherPostalCode;
    }

    /**
     * Returns true if the device location should be used
     */
    public boolean useDeviceLocation() {
        return mUseDeviceLocation;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Optional<WeatherLocationData> mData;
        private WeatherUnit mUnits;
        /**
         * Set by postalCode(...) and copied into mActiveWeatherPostalCode, which is the value
         * getActivePostalCode() returns.
         */
        private String mActivePostalCode;
        private String mDefaultPostalCode;
        /**
         * Defaults to false, so useDeviceLocation() reports false unless the builder was told
         * otherwise.
         */
        private boolean mUseDeviceLocation;

        public Builder data(Optional<WeatherLocationData> data) {
            mData = data;
            return this;
        }

        public Builder units(WeatherUnit units) {
            mUnits = units;
            return this;
        }
        public Builder postalCode(String postalCode) {
            mActivePostalCode = postalCode;
            return this;
        }
        public Builder defaultPostalCode(String postalCode) {
            mDefaultPostalCode = postalCode;
            return this;
        }

        public Builder useDeviceLocation(boolean useDeviceLocation){
            mUseDeviceLocation = useDeviceLocation;
            return this;
        }

        public WeatherUpdatedEvent build() {
            WeatherUpdatedEvent event = new WeatherUpdatedEvent();
            event.mData = mData;
            event.mUnits = mUnits;
            event.mUseDeviceLocation = mUseDeviceLocation;
            event.mActiveWeatherPostalCode = mActivePostalCode;
            event.mDefaultPostalCode = mDefaultPostalCode;
            return event;
        }
    }

    /**
     * Lists the data, the units and the device-location flag; neither postal code appears in the
     * output.
     */
    @Override
    public String toString() {
        return "WeatherUpdatedEvent ["
                + "mData=" + mData
                + ", mUnits=" + mUnits
                + ", mUseDeviceLocation=" + mUseDeviceLocation
                + "]";
    }


}
