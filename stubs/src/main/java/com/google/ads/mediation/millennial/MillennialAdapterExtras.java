// Stand-in for the legacy AdMob SDK (com.google.ads): Millennial Media adapter extras.
package com.google.ads.mediation.millennial;

import com.google.android.gms.ads.mediation.NetworkExtras;

public final class MillennialAdapterExtras implements NetworkExtras {

    private String mPostalCode;

    public MillennialAdapterExtras setPostalCode(String postalCode) {
        mPostalCode = postalCode;
        return this;
    }

    public String getPostalCode() {
        return mPostalCode;
    }
}
