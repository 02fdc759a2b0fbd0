/*
 * List tile for one subcategory that can be checked to mark the selected entry. setSubcategoryData
 * binds the title and image. Both it and setChecked route to update, which swaps the underline
 * background and title colour between the selected and unselected resources.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Checkable;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.images.ImageTileView;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class SubcategoryTile extends ImageTileView implements Checkable {
    private static final String TAG = SubcategoryTile.class.getSimpleName();
    private String mSubcatId = null;
    boolean mIsChecked = false;

    public SubcategoryTile(Context context) {
        super(context, R.layout.categoryviewer_subcat_list_tile, R.id.itemTitle, R.id.itemImage);
        // These are raw pixels, not density-independent units.
        setPadding(3, 0, 0, 0);
        setBackgroundResource(R.drawable.bottom_line_white_thick);
    }

    @Override
    public boolean isChecked() {
        return mIsChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Skips the resource changes when the state does not actually change.
        if (checked != mIsChecked) {
            mIsChecked = checked;
            update();
        }
    }

    public void setSubcategoryData(Subcategory subcategory, boolean isSelected) {
        Preconditions.checkNotNull(subcategory);

        // Title and image are reloaded only when the id changes, so rebinding a tile with the same
        // subcategory keeps its loaded image. The checked state is applied on every call.
        if (!Objects.equal(mSubcatId, subcategory.getId())) {
            String oldSubcatId = mSubcatId;
            mSubcatId = subcategory.getId();

            final String title;
            // Only in test mode does a subcategory that is not live get an asterisk after its
            // name.
            if (subcategory.isLive() || !MobileLocalNews.isInTestMode()) {
                title = subcategory.getName();
            } else {
                title = subcategory.getName() + "*";
            }
            Log.d(TAG, "setting title to:" + title);
            setTitle(title);
            loadImageUrl(subcategory.getImageUrl());
        }

        mIsChecked = isSelected;
        update();
    }

    private void update() {
        Resources resources = getContext().getResources();
        if (mIsChecked) {
            setBackgroundResource(R.drawable.bottom_line_blue_thick);
            mItemTitle.setTextColor(resources.getColor(R.color.categoryviewer_subcat_list_font_color_selected));
        } else {
            setBackgroundResource(R.drawable.bottom_line_white_thick);
            mItemTitle.setTextColor(resources.getColor(R.color.categoryviewer_subcat_list_font_color_not_selected));
        }
    }

    @Override
    public void toggle() {
        setChecked(!mIsChecked);
    }
}
