/*
 * Forces the tile to the exact width it is offered and to the height that keeps the base tile's
 * aspect ratio.
 */
package com.obdaro.android.mln.images;

import android.content.Context;
import android.view.View;

public class FitWidthImageTileView extends ImageTileView {
	public FitWidthImageTileView(Context context, int layout, int titleId, int imageId) {
		super(context, layout, titleId, imageId);
	}
	
	public FitWidthImageTileView(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int sizeWidth = View.MeasureSpec.getSize(widthMeasureSpec);
	    // For example, a 300-pixel width gives a ratio of 2.0 and a height of 250.
	    int desiredHeight = getApproxHeight(sizeWidth);
	    
	    // Both specs are made EXACTLY so the parent layout cannot shrink or grow the tile away
	    // from this ratio.
	    widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(sizeWidth, View.MeasureSpec.EXACTLY);
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(desiredHeight, View.MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
