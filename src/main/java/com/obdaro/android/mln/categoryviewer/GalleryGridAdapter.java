/*
 * Grid adapter that shows a list of media items as square thumbnails loaded through Universal
 * Image Loader. getView reuses recycled ImageViews and sizes each one to about a quarter of the
 * parent width. It starts an asynchronous image load only when the view's tag does not already
 * hold the item's URL. swapItems replaces the backing list, but the grid shows the change only
 * after the caller invokes notifyDataSetChanged().
 */
package com.obdaro.android.mln.categoryviewer;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Article.MediaItem;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class GalleryGridAdapter extends BaseAdapter {

    /**
     * Shared by all thumbnails: images are cached in memory and on disk, scaled exactly to the
     * view, and decoded as RGB_565, which uses two bytes per pixel and has no alpha.
     */
    private static final DisplayImageOptions mDefaultDisplayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
    private List<MediaItem> mItems = null;

    public GalleryGridAdapter(final List<MediaItem> items) {
        // ImmutableList.copyOf takes a snapshot of the caller's list, so later changes to that
        // list do not alter the grid; it throws if any element is null.
        mItems = ImmutableList.copyOf(items);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public MediaItem getItem(final int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        ImageView retval;
        if (view instanceof ImageView) {
            retval = (ImageView) view;
        } else {
            retval = (ImageView)
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_grid_item_layout, parent, false);
        }
        int parentWidth = parent.getMeasuredWidth();
        // Side length is a quarter of the parent width minus 10. For example, a 1080-pixel parent
        // gives round(270) - 10 = 260. An unmeasured parent has width 0, which gives -10, so the
        // view is returned with no size or image applied.
        int sideLength = Math.round(parentWidth / 4f) - 10;
        if (sideLength > 0) {
            MediaItem item = getItem(position);
            if (item != null) {
                Article.MediaEntry entry = item.getEntry();
                if (entry != null) {
                    String url = entry.getUrl();
                    // The tag records the URL already bound to this recycled view, so binding the
                    // same item again skips both the resize and a repeated load.
                    if (url != null && !Objects.equal(url, retval.getTag())) {
                        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) retval.getLayoutParams();
                        if (null == lp) {
                            lp = new AbsListView.LayoutParams(sideLength, sideLength);
                        } else {
                            lp.width = sideLength;
                            lp.height = sideLength;
                        }
                        retval.setLayoutParams(lp);

                        final ImageLoader imageLoader = ImageLoader.getInstance();
                        imageLoader.displayImage(url, retval, mDefaultDisplayOptions);
                        retval.setTag(url);
                    }
                }
            }
        }
        return retval;
    }

    public void swapItems(final List<MediaItem> items) {
        mItems = ImmutableList.copyOf(items);
    }
}
