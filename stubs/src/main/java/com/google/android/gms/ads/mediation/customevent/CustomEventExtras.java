// Stand-in for the Google Mobile Ads SDK (Play services): extras for custom event networks, by label.
package com.google.android.gms.ads.mediation.customevent;

import com.google.android.gms.ads.mediation.NetworkExtras;

import java.util.HashMap;

public final class CustomEventExtras implements NetworkExtras {

    private final HashMap<String, Object> mExtras = new HashMap<String, Object>();

    public Object getExtra(String label) {
        return mExtras.get(label);
    }

    public void setExtra(String label, Object value) {
        mExtras.put(label, value);
    }
}
