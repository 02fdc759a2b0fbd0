// Stand-in for the Google Mobile Ads SDK (Play services): an AdMob ad request.
package com.google.android.gms.ads;

import android.location.Location;

import com.google.android.gms.ads.mediation.NetworkExtras;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<NetworkExtras> mNetworkExtras;
    private final Location mLocation;

    private AdRequest(Builder builder) {
        mNetworkExtras = builder.mNetworkExtras;
        mLocation = builder.mLocation;
    }

    /**
     * Returns every extras object in the order it was added, unlike Play services, whose AdRequest
     * takes an extras class and returns the extras of that class.
     */
    public List<NetworkExtras> getNetworkExtras() {
        return mNetworkExtras;
    }

    public Location getLocation() {
        return mLocation;
    }

    public static final class Builder {
        private final List<NetworkExtras> mNetworkExtras = new ArrayList<NetworkExtras>();
        private Location mLocation;

        public Builder addNetworkExtras(NetworkExtras networkExtras) {
            mNetworkExtras.add(networkExtras);
            return this;
        }

        public Builder setLocation(Location location) {
            mLocation = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
