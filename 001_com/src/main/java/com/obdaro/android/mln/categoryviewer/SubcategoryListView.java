package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.Gallery;

/**
 * The horizontal slider of subcategory tiles above the subcategory pager: one tile is selected
 * (checked), and picking another one tells the selection listener.
 */
@SuppressWarnings("deprecation")
public class SubcategoryListView extends Gallery {
    private boolean mScrollToSelection = false;

    public SubcategoryListView(Context context) {
        super(context);
    }

    public SubcategoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param scrollToSelection {@code true} to scroll the selected tile into place when the
     *                          selection is set, {@code false} to jump there
     */
    public void setScrollToSelection(boolean scrollToSelection) {
        mScrollToSelection = scrollToSelection;
    }

    @Override
    public void setSelection(int position) {
        if (mScrollToSelection && getChildCount() > 0) {
            super.setSelection(position, true);
        } else {
            super.setSelection(position);
        }
        updateCheckedTiles(position);
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateCheckedTiles(position);
                if (listener != null) {
                    listener.onItemSelected(parent, view, position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (listener != null) {
                    listener.onNothingSelected(parent);
                }
            }
        });
    }

    private void updateCheckedTiles(int selectedPosition) {
        final int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(first + i == selectedPosition);
            }
        }
    }
}
