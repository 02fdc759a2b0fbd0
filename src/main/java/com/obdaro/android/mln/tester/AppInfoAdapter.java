/*
 * Adapts a list of AppInfo items to one-line text rows, showing each app's name, or its id when
 * the name is null, and bolding the row whose id equals the id given at construction.
 */
package com.obdaro.android.mln.tester;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the tester's app list: each app's name, the last used app in bold.
 */
public class AppInfoAdapter extends ArrayAdapter<AppInfo> {
    private final String mLastAppId;

    public AppInfoAdapter(final Context context, final List<AppInfo> apps, final String lastAppId) {
        super(context, android.R.layout.simple_list_item_1, apps);
        mLastAppId = lastAppId;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // The base adapter inflates simple_list_item_1 or reuses convertView; that layout's root
        // is a TextView, which makes the cast hold.
        final TextView row = (TextView) super.getView(position, convertView, parent);
        final AppInfo app = getItem(position);
        row.setText(app.getName() != null ? app.getName() : app.getId());
        // The typeface is set for every row, including back to normal, because recycled rows may
        // still be bold. A null mLastAppId bolds no row.
        row.setTypeface(null, app.getId() != null && app.getId().equals(mLastAppId) ? Typeface.BOLD : Typeface.NORMAL);
        return row;
    }
}
