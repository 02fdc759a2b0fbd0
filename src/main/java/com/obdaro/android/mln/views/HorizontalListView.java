/*
 * Lays out one child per adapter item in a single row starting at x = 0, each child at its own
 * measured width and top-aligned. Children are created in onLayout from the adapter, so child
 * index equals adapter position. Any data change from the adapter, or a new adapter, drops all
 * children and requests a layout, which recreates them.
 */
package com.obdaro.android.mln.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * An adapter view that lays its items out in one row, left to right; it is scrolled with scrollBy/scrollTo.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter;
    /**
     * Registered on the current adapter only; setAdapter moves it from the old adapter to the new
     * one.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            removeAllViewsInLayout();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context) {
        super(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // Run directly so children of the previous adapter are dropped even when the new adapter
        // is null.
        mObserver.onChanged();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // Treats position as a child index and scrolls so that child's left edge is at the view's
        // left edge; nothing happens before layout has created it.
        View child = getChildAt(position);
        if (child != null) {
            scrollTo(child.getLeft(), 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        int height = bottom - top;
        // Only positions beyond the current child count get new views, so a layout without a data
        // change keeps existing children. The adapter is never given a view to reuse.
        for (int position = getChildCount(); position < mAdapter.getCount(); position++) {
            View child = mAdapter.getView(position, null, this);
            addViewInLayout(child, -1, generateDefaultLayoutParams(), true);
        }
        int x = 0;
        for (int position = 0; position < getChildCount(); position++) {
            View child = getChildAt(position);
            // Width is unconstrained so each child takes its natural width; height is capped at
            // this view's height.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }
}
