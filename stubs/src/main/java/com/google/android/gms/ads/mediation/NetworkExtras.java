// Stand-in for the Google Mobile Ads SDK (Play services): extras handed to a mediated network.
package com.google.android.gms.ads.mediation;

public interface NetworkExtras {
}
