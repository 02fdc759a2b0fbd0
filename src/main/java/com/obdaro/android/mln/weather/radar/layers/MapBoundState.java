/*
 * Holds a snapshot of what the map shows: zoom, the visible lat/lng bounds and the viewport size
 * in pixels, built through Builder or from a map Projection. Instances are compared to drop
 * repeated camera updates and requests, and equality rests entirely on hashCode.
 */
package com.obdaro.android.mln.weather.radar.layers;

import android.graphics.Point;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.primitives.Doubles;

public class MapBoundState {

    private float zoom;
    private LatLngBounds bounds;
    private int viewportWidth;
    private int viewportHeight;

    /**
     * @return the zoom
     */
    public float getZoom() {
        return zoom;
    }

    /**
     * @return the bounds
     */
    public LatLngBounds getBounds() {
        return bounds;
    }

    /**
     * @return the viewportWidth
     */
    public int getViewportWidth() {
        return viewportWidth;
    }

    /**
     * @return the viewportHeight
     */
    public int getViewportHeight() {
        return viewportHeight;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static MapBoundState buildFrom(Projection projection, float zoom) {
        Builder builder = new Builder();
        // The bounds projected to screen pixels give the viewport size, measured from the top-left
        // origin: the northeast corner's x is the right edge and the southwest corner's y is the
        // bottom edge. Corners at (1080, 0) and (0, 1920) give a 1080x1920 viewport.
        LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;
        Point upperRight = projection.toScreenLocation(bounds.northeast);
        Point lowerLeft = projection.toScreenLocation(bounds.southwest);
        builder.bounds(bounds).zoom(zoom).viewportHeight(Math.abs(lowerLeft.y))
                .viewportWidth(Math.abs(upperRight.x));

        return builder.build();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Bounds contribute only the sum of their four coordinates, so different boxes with the
        // same sum hash alike; null bounds contribute nothing.
        if (this.bounds != null) {
            double boundsSum = this.bounds.northeast.latitude + this.bounds.northeast.longitude
                    + this.bounds.southwest.latitude + this.bounds.southwest.longitude;
            result += Doubles.hashCode(boundsSum);
        }
        // Height, width and the raw bits of the zoom are then folded in with the usual
        // multiply-by-31 chain.
        result = prime * result + this.viewportHeight;
        result = prime * result + this.viewportWidth;
        result = prime * result + Float.floatToIntBits(zoom);
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Two states of the same class are equal whenever their hash codes match, so equality
        // follows the summed bounds, the viewport size and the exact float bits of the zoom.
        boolean retVal = true;
        if (this == obj) {
            retVal = true;
        } else if (obj == null) {
            retVal = false;
        } else if (getClass() != obj.getClass()) {
            retVal = false;
        } else if (this.hashCode() != obj.hashCode()) {
            retVal = false;
        }
        return retVal;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "MapBoundState [zoom=" + zoom + ", bounds=" + bounds + ", viewportWidth=" + viewportWidth
                + ", viewportHeight=" + viewportHeight + "]";
    }

    /**
     * Fields left unset keep Java defaults: zero zoom and size, and null bounds.
     */
    public static class Builder {
        private float zoom;
        private LatLngBounds bounds;
        private int viewportWidth;
        private int viewportHeight;

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder bounds(LatLngBounds bounds) {
            this.bounds = bounds;
            return this;
        }

        public Builder viewportWidth(int viewportWidth) {
            this.viewportWidth = viewportWidth;
            return this;
        }

        public Builder viewportHeight(int viewportHeight) {
            this.viewportHeight = viewportHeight;
            return this;
        }

        public MapBoundState build() {
            MapBoundState mapBoundState = new MapBoundState();
            mapBoundState.zoom = this.zoom;
            mapBoundState.bounds = this.bounds;
            mapBoundState.viewportWidth = this.viewportWidth;
            mapBoundState.viewportHeight = this.viewportHeight;
            return mapBoundState;
        }
    }
}
