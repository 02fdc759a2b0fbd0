/*
 * Wraps an adapter so each tile gets this view's layout params, and keeps the tiles' Checkable
 * state in step with the selection. Both selection paths here, setSelection from code and the
 * wrapped listener for user picks, check the tile at that position and uncheck the other children
 * on screen. Tiles off screen are not touched, so their checked state is whatever the adapter
 * gives them.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * The horizontal slider of subcategory tiles above the subcategory pager: one tile is selected
 * (checked), and picking another one tells the selection listener.
 */
@SuppressWarnings("deprecation")
public class SubcategoryListView extends Gallery {
    /**
     * Off by default, so a selection set from code jumps without animation.
     */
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

    /**
     * Shows the adapter's tiles; the tiles come with list layout params, which become this
     * row's own.
     */
    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // A TileAdapter is not wrapped again, and null passes through to clear the adapter.
        super.setAdapter(adapter == null || adapter instanceof TileAdapter ? adapter : new TileAdapter(adapter));
    }

    @Override
    public void setSelection(int position) {
        // Animating needs laid-out children; before the first layout the selection is set
        // directly.
        if (mScrollToSelection && getChildCount() > 0) {
            super.setSelection(position, true);
        } else {
            super.setSelection(position);
        }
        // Checks the tile right away rather than waiting for the selection callback.
        updateCheckedTiles(position);
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        // The listener is wrapped even when null, so checked tiles follow user picks either way.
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
        // Children map to adapter positions offset by the first visible one: with first 3, child 2
        // is position 5.
        final int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(first + i == selectedPosition);
            }
        }
    }

    private class TileAdapter extends BaseAdapter {
        private final SpinnerAdapter mTiles;

        TileAdapter(SpinnerAdapter tiles) {
            mTiles = tiles;
        }

        @Override
        public int getCount() {
            return mTiles.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mTiles.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mTiles.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mTiles.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The tile may come with another ViewGroup's layout params; its width and height are
            // copied into this view's own LayoutParams type.
            final View tile = mTiles.getView(position, convertView, SubcategoryListView.this);
            final ViewGroup.LayoutParams params = tile.getLayoutParams();
            if (params != null && !(params instanceof LayoutParams)) {
                tile.setLayoutParams(new LayoutParams(params.width, params.height));
            }
            return tile;
        }

        /**
         * Observers register on the wrapped adapter directly, so its change notices reach this
         * view without the wrapper relaying them.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mTiles.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mTiles.unregisterDataSetObserver(observer);
        }
    }
}
