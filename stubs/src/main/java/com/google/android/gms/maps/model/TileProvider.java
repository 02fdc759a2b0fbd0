// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.TileProvider.
package com.google.android.gms.maps.model;

public interface TileProvider {
}
