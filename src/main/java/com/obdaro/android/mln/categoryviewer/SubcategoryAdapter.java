/*
 * Supplies SubcategoryTile views for a list of Subcategory items shown in a SubcategoryListView.
 * Each tile is bound to its item and flagged as selected when its position equals the list's
 * selected position.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.obdaro.android.mln.content.data.Subcategory;

import java.util.List;

public class SubcategoryAdapter extends BaseAdapter {

    private static final String TAG = SubcategoryAdapter.class.getSimpleName();

    private List<Subcategory> mSubcateogryList;

    public SubcategoryAdapter(List<Subcategory> subcategoryList) {
        mSubcateogryList = subcategoryList;
    }

    @Override
    public int getCount() {
        return (mSubcateogryList != null ? mSubcateogryList.size() : 0);
    }

    @Override
    public Object getItem(int i) {
        return mSubcateogryList.get(i);
    }

    @Override
    public long getItemId(int i) {
        Subcategory sc = mSubcateogryList.get(i);
        // The item's hashCode serves as its ID, which hasStableIds reports as stable across data
        // changes.
        int hash = sc.hashCode();
        return hash;
    }

    public String getSubcategoryId(final int idx) {
        Subcategory sc = mSubcateogryList.get(idx);
        return sc.getId();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        SubcategoryTile sctv;
        final Context context = parent.getContext();
        // instanceof is false for null, so a missing convertView also creates a new tile.
        if (convertView instanceof SubcategoryTile) {
            Log.d(TAG, "getView: " + position + " is not null, recycling");
            sctv = (SubcategoryTile) convertView;
        } else {
            Log.d(TAG, "getView: " + position + " is null, creating new tile!");
            sctv = new SubcategoryTile(context);
            final float density = context.getResources().getDisplayMetrics().density;
            // Sizes are given in dp and converted to pixels, for example 300 x 250 px at density
            // 2.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams((int) (150f * density), (int) (125f * density));
            sctv.setLayoutParams(lp);
        }

        // The parent must be a SubcategoryListView, otherwise this cast throws a
        // ClassCastException.
        int selectedPosition = ((SubcategoryListView) parent).getSelectedItemPosition();
        boolean itemSelected = (selectedPosition == position);

        sctv.setSubcategoryData(mSubcateogryList.get(position), itemSelected);
        return sctv;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
