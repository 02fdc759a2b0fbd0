/*
 * Provides a tile that pairs a title with an image loaded asynchronously from a URL by the shared
 * ImageLoader. Its views come either from an inflated layout or from views built in code.
 * getApproxHeight scales the base tile ratio to a given width.
 */
package com.obdaro.android.mln.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.tools.data.FontUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ImageTileView extends FrameLayout {
    private static final String TAG = ImageTileView.class.getSimpleName();

    // Base tile size; the height is scaled to keep this aspect ratio
    private static final int BASE_WIDTH = 150;
    private static final int BASE_HEIGHT = 125;

    /**
     * Shared by all tiles: the view is reset before each load, a placeholder is shown while
     * loading and for an empty URL, results are cached in memory and on disc, and RGB_565 bitmaps
     * use two bytes per pixel.
     */
    private static final DisplayImageOptions mDefaultDisplayOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .showImageForEmptyUri(R.drawable.tile_noimage)
            .showStubImage(R.drawable.tile_noimage)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    protected TextView mItemTitle = null;
    protected ImageView mItemImage = null;

    private final ImageLoader mImageLoader;

    public ImageTileView(Context context, int layout, int titleId, int imageId) {
        super(context);
        LayoutInflater layoutInflator = LayoutInflater.from(context);
        // Inflating with this view as root and attach set to true makes the layout's views
        // children of this FrameLayout, so findViewById can locate the title and image.
        layoutInflator.inflate(layout, this, true);

        mItemTitle = (TextView) findViewById(titleId);
        // The custom typeface is applied only for tiles built from a layout.
        FontUtils.setTypeface(mItemTitle, FontUtils.InternalFont.ROBOTO_MEDIUM);
        mItemImage = (ImageView) findViewById(imageId);
        mItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImageLoader = ImageLoader.getInstance();
    }
    
    public ImageTileView(Context context) {
		super(context);
		mItemTitle = new TextView(context);
		mItemImage = new ImageView(context);
		
		// The image is added first, so the FrameLayout draws the title on top of it.
		addView(mItemImage);
		addView(mItemTitle);
		
		mItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);		
        mImageLoader = ImageLoader.getInstance();
	}

	public static final int getApproxHeight(int approxWidth) {
        float widthRatio = (float) approxWidth / BASE_WIDTH;
        // The float ratio is truncated after scaling, e.g. a width of 100 gives 100/150 × 125 ≈
        // 83.3, which becomes 83.
        int desiredHeight = (int) (widthRatio * BASE_HEIGHT);

        return desiredHeight;
    }

    public final void loadImageUrl(final String imageUrl) {
        mImageLoader.displayImage(imageUrl, mItemImage, mDefaultDisplayOptions);
    }

    public final void setRequestableSize(int reqWidth, int reqHeight) {
        mItemImage.setMaxWidth(reqWidth);
        mItemImage.setMaxHeight(reqHeight);
    }

    public final void setTitle(final String title) {
        // A null or whitespace-only title hides the view, so it takes no space, instead of showing
        // a blank line.
        if ((title == null) || (title.trim().length() == 0)) {
            mItemTitle.setVisibility(View.GONE);
            mItemTitle.setText(title);
        } else {
            mItemTitle.setVisibility(View.VISIBLE);
            mItemTitle.setText(title);
        }
    }
}
