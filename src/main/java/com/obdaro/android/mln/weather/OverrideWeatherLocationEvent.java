/*
 * Bus message telling the weather service to use either the device location or a given postal
 * code. The service copies both fields into its own state and refetches. Builder copies its fields
 * into a fresh event on each build.
 */
package com.obdaro.android.mln.weather;

public class OverrideWeatherLocationEvent {
    private boolean mUseDeviceLocation;
    private String mPostalCode;

    /**
     * @return the postal code of the event.
     */
    public String getPostalCode() {
        return mPostalCode;
    }

    public boolean useDeviceLocation() {
        return mUseDeviceLocation;
    }


    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString () {
        return "OverrideWeatherLocationEvent [mUseDeviceLocation=" + mUseDeviceLocation +
                ", mPostalCode="+ mPostalCode +
                "]";
    }

    public static class Builder {
        /**
         * Defaults to false, so a builder that only sets a postal code yields an event that turns
         * device location off.
         */
        private boolean mUseDeviceLocation;
        /**
         * Null unless postalCode() is called; the service stores it as its override code
         * unchanged.
         */
        private String mPostalCode;

        public Builder postalCode(String postalCode) {
            mPostalCode = postalCode;
            return this;
        }

        public Builder useDeviceLocation(boolean useDevice) {
            mUseDeviceLocation = useDevice;
            return this;
        }

        public OverrideWeatherLocationEvent build() {
            OverrideWeatherLocationEvent overrideLocationEvent = new OverrideWeatherLocationEvent();
            overrideLocationEvent.mPostalCode = mPostalCode;
            overrideLocationEvent.mUseDeviceLocation = mUseDeviceLocation;
            return overrideLocationEvent;
        }
    }

}
