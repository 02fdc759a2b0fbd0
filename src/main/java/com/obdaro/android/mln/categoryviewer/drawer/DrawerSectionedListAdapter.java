/*
 * Flattens categories into one list for a plain list view, with each category followed directly by
 * its subcategories, so category rows act as section headers. Category rows are view type 0 and
 * disabled; subcategory rows are type 1 and enabled, and getView inflates a separate layout for
 * each type. Two lookups walk this flat list. One finds a subcategory's index by identity, and the
 * other scans backwards from an index to the nearest category header.
 */
package com.obdaro.android.mln.categoryviewer.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

public class DrawerSectionedListAdapter extends BaseAdapter {
    public static final int INVALID_POSITION = -1;

    /**
     * Mixed list of Category and Subcategory objects; its order defines every position the adapter
     * uses.
     */
    private List<Object> mItems = ImmutableList.of();

    public void swapData(List<Category> categories) {
        ImmutableList.Builder<Object> builder = ImmutableList.builder();
        // Example: category A with subcategories a1 and a2, and category B with b1, give [A, a1,
        // a2, B, b1].
        for (Category category : categories) {
            builder.add(category);
            builder.addAll(category.getSubcategories());
        }
        mItems = builder.build();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    public int getFirstItemPosition(Subcategory searchTarget) {
        ListIterator<Object> mItemsList = mItems.listIterator();
        while (mItemsList.hasNext()) {
            int i = mItemsList.nextIndex();
            Object listObject = mItemsList.next();
            // Matches by reference, not equals, so an equal but distinct Subcategory instance
            // returns INVALID_POSITION.
            if (listObject instanceof Subcategory && searchTarget == listObject) return i;
        }
        return INVALID_POSITION;
    }

    public int getPreviousCategoryPosition(int searchIndex) {
        // Example with [A, a1, a2, B, b1]: starting at 2, it steps to 1 (a1), then to 0 (A), and
        // returns 0. Starting at 0 returns INVALID_POSITION. The start index itself is never
        // checked.
        while (searchIndex > INVALID_POSITION) {
            searchIndex--;
            // stepped past the first item without finding a category
            if (searchIndex == INVALID_POSITION) {
                break;
            }
            Object item = getItem(searchIndex);
            if (item != null && item instanceof Category) {
                break;
            }
        }
        return searchIndex;
    }

    @Override
    public long getItemId(int position) {
        Object item = mItems.get(position);
        if (isSubcategory(item)) {
            return ((Subcategory) item).getName().hashCode();
        }
        return ((Category) item).getName().hashCode();
    }

    private boolean isSubcategory(Object o) {
        // True for null and for any object whose runtime class is Subcategory or a supertype of
        // it. A subclass of Subcategory is not counted.
        return o == null || o.getClass().isAssignableFrom(Subcategory.class);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        // Category headers (type 0) cannot be selected; only subcategory rows are enabled.
        return getItemViewType(position) != 0;
    }

    @Override
    public int getItemViewType(int position) {
        return isSubcategory(getItem(position)) ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        Context context = parent.getContext();
        Object item = getItem(position);

        // The branch follows getItemViewType, so a recycled convertView always comes from a row of
        // the same type and uses the same layout.
        if (isSubcategory(item)) {
            Subcategory subcategory = (Subcategory) item;
            if (result == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                result = inflater.inflate(R.layout.drawer_subcategory_item, parent, false);
            }
            View divider = result.findViewById(R.id.divider);

            TextView textView = (TextView) result.findViewById(R.id.subcategoryTitle);
            boolean isLast = isLastSubcategoryInCategory(subcategory);

            // The divider is hidden under the last subcategory of each category and shown under
            // every other subcategory.
            if (isLast) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }

            if (subcategory.isLive()) {
                textView.setText(subcategory.getName());
            } else {
                textView.setText(subcategory.getName() + "*");
            }
        } else {
            Category category = (Category) item;
            if (result == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                result = inflater.inflate(R.layout.drawer_category_item, parent, false);
            }
            TextView textView = (TextView) result.findViewById(R.id.categoryTitle);
            if (category.isLive()) {
                textView.setText(category.getName().toUpperCase(Locale.getDefault()));
            } else {
                textView.setText(category.getName().toUpperCase(Locale.getDefault()) + "*");
            }
        }

        return result;
    }

    private boolean isLastSubcategoryInCategory(Subcategory subcategory) {
        Category category = subcategory.getParent();
        // Compares ids against the last subcategory of the parent category, so the result depends
        // on getParent returning the category that holds this item.
        return subcategory.getId().equals(Iterables.getLast(category.getSubcategories()).getId());
    }
}
