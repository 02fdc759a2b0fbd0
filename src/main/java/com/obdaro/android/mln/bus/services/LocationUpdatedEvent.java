/*
 * Value object published on a bus to describe a device location update: an optional location fix,
 * an optional default postal code, and the distance moved since the previous update. It is filled
 * through the nested Builder, whose build() copies the builder's three fields into a fresh event
 * that has no setters.
 */
package com.obdaro.android.mln.bus.services;

import android.location.Location;

import com.google.common.base.Optional;

public class LocationUpdatedEvent {
    /**
     * Null, not Optional.absent(), when the builder's location(...) was never called, because
     * build() copies the reference as it is.
     */
    private Optional<Location> mLocation;
    private Optional<String> mDefaultPostalCode;
    private float mLocationChange;

    public Optional<Location> getLocation() {
        return mLocation;
    }

    public Optional<String> getDefaultPostalCode() {
        return mDefaultPostalCode;
    }

    /**
     * The distance the location has changed since the previous update.
     */
    public float getDistanceChange() {
        return mLocationChange;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Optional<Location> mLocation;
        private Optional<String> mPostalCode;
        /**
         * Defaults to 0, so an event built without calling distanceChange(...) reports no
         * movement.
         */
        private float mLocationChange = 0;

        public Builder location(Optional<Location> location) {
            mLocation = location;
            return this;
        }
        /**
         * Set the distance the user's location has changed
         * @param distance Distance the user's location has changed
         */
        public Builder distanceChange(float distance) {
            mLocationChange = distance;
            return this;
        }
        public Builder defaultPostalCode(Optional<String> postalCode) {
            mPostalCode = postalCode;
            return this;
        }

        /**
         * Each call returns a new event holding the builder's current values, so the builder can
         * be reused and later setter calls do not change events already built.
         */
        public LocationUpdatedEvent build() {
            LocationUpdatedEvent event = new LocationUpdatedEvent();
            event.mLocation = mLocation;
            event.mDefaultPostalCode = mPostalCode;
            event.mLocationChange = mLocationChange;
            return event;
        }
    }
    @Override
    public String toString() {
        return "LocationUpdatedEvent ["
                + "mLocation=" + mLocation
                + ", mLocationChange=" + mLocationChange
                + ", mDefaultPostalCode=" + mDefaultPostalCode
                + "]";
    }
}
