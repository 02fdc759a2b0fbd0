// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.UrlTileProvider: names a
// tile's image URL; the stand-in map fetches no tiles.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {
    private final int mWidth;
    private final int mHeight;

    public UrlTileProvider(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
