/*
 * Base for ad creatives that carry a slot position, which is set at construction and read through
 * getPosition.
 */
package com.obdaro.android.mln.ads.adagogo;

import java.io.Serializable;

public class PositionableAdCreative implements Serializable {
    private static final long serialVersionUID = -12446823101994564L;

    protected int mPosition;

    public PositionableAdCreative(int position) {
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }
}
