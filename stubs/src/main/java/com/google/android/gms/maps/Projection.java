// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.Projection: Web Mercator
// (256 pixel tiles) around the camera target, at the centre of a viewport of the map view's size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double mWorldSize;
    private final double mCenterX;
    private final double mCenterY;
    private final int mWidth;
    private final int mHeight;

    /**
     * Only the camera's target and zoom are read, and its bearing and tilt are ignored; the Maps
     * projection takes the map's rotation and tilt into account.
     */
    Projection(CameraPosition camera, int width, int height) {
        mWorldSize = 256d * Math.pow(2d, camera.zoom);
        mCenterX = worldX(camera.target.longitude);
        mCenterY = worldY(camera.target.latitude);
        mWidth = width;
        mHeight = height;
    }

    private double worldX(double longitude) {
        return (longitude + 180d) / 360d * mWorldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5d - Math.log((1d + sin) / (1d - sin)) / (4d * Math.PI)) * mWorldSize;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(worldX(location.longitude) - mCenterX + mWidth / 2d),
                (int) Math.round(worldY(location.latitude) - mCenterY + mHeight / 2d));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = point.x - mWidth / 2d + mCenterX;
        double y = point.y - mHeight / 2d + mCenterY;
        double longitude = x / mWorldSize * 360d - 180d;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1d - 2d * y / mWorldSize))));
        return new LatLng(latitude, longitude);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, mHeight));
        LatLng northeast = fromScreenLocation(new Point(mWidth, 0));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
