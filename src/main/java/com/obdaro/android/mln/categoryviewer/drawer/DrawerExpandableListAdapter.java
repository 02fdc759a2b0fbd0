/*
 * Feeds an expandable list with categories as groups and their subcategories as children. A
 * category with at most one subcategory reports zero children, so it cannot expand. swapCategories
 * replaces the whole list with an immutable copy and notifies observers, and every other method
 * reads positions from that copy. Group views show expansion state through their background and
 * the indicator's rotation. Two position lookups map a category or subcategory back to its index.
 */
package com.obdaro.android.mln.categoryviewer.drawer;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Expandable list adapter which is used to populate the categories drawer. Categories whose subcategory count exceeds
 * {@code 1} will be treated as a header which can collapse and expand. Categories which contain only {@code 1}
 * subcategory will be treated as an item, which can be selected/unselected, but will not support expanding.
 */
public class DrawerExpandableListAdapter extends BaseExpandableListAdapter {

    private static final String TAG = DrawerExpandableListAdapter.class.getSimpleName();
    public static final int INVALID_POSITION = -1;

    /**
     * Starts as an empty list so all counts are zero before the first swap. It is replaced on each
     * swap and never mutated.
     */
    private List<Category> mCategories = ImmutableList.of();

    public void swapCategories(List<Category> categories) {
        // Because of the copy, later changes to the caller's list are not seen until the next
        // swap. A null element makes copyOf throw.
        this.mCategories = ImmutableList.copyOf(categories);
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mCategories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Category cat = (Category) getGroup(groupPosition);
        List<Subcategory> subcategories = cat.getSubcategories();
        int subCatCount = subcategories.size();

        // Example: one subcategory gives 0, so the group acts as a plain item, while three
        // subcategories give 3.
        if(subCatCount <= 1) {
            return 0;
        }
        return subCatCount;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mCategories.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Category cat = (Category) getGroup(groupPosition);
        List<Subcategory> subs = cat.getSubcategories();
        // A position past the end of the list throws IndexOutOfBoundsException.
        return subs.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        /* Ids are derived from the category name hash without any collision checks, so two
         * categories with the same name (or colliding hashes) would share an id.
         */
        Category category = (Category) getGroup(groupPosition);
        return category.getName().hashCode();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        Subcategory subcategory = (Subcategory) getChild(groupPosition, childPosition);
        return subcategory.getName().hashCode();
    }

    @Override
    public boolean hasStableIds() {
        // Because the ids are name hashes, a row keeps the same id across swaps as long as its
        // name does not change.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.drawer_category_item, parent, false);
        }
        TextView catNameText = (TextView) view.findViewById(R.id.categoryTitle);
        float indicatorRotation;
        Resources resources = view.getResources();
        // Expanded groups get a fixed highlight colour and an upright indicator (0 degrees).
        // Collapsed ones get the selector background and an indicator rotated 90 degrees.
        if (isExpanded) {
            view.setBackgroundColor(resources.getColor(R.color.drawer_category_selected_background));
            indicatorRotation = 0f;
        } else {
            view.setBackgroundResource(R.drawable.drawer_category_background_selector);
            indicatorRotation = 90f;
        }
        ImageView groupIndicator = (ImageView) view.findViewById(R.id.groupIndicator);

        // getChildrenCount returns either 0 or at least 2, so this test shows the indicator
        // exactly for expandable groups.
        if (getChildrenCount(groupPosition) > 1) {
            groupIndicator.setVisibility(View.VISIBLE);
            groupIndicator.setRotation(indicatorRotation);
        } else {
            groupIndicator.setVisibility(View.GONE);
        }

        Category cat = (Category) getGroup(groupPosition);
        String catName = cat.getName();
        // The asterisk is appended before upper-casing, and toUpperCase uses the default locale.
        if (!cat.isLive()) {
            catName += "*";
        }
        catNameText.setText(catName.toUpperCase());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The cast requires the root of drawer_subcategory_item to be a FrameLayout; otherwise
        // this throws ClassCastException.
        FrameLayout view = (FrameLayout) convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = (FrameLayout) inflater.inflate(R.layout.drawer_subcategory_item, parent, false);
        }
        TextView subcatNameText = (TextView) view.findViewById(R.id.subcategoryTitle);

        Category cat = (Category) getGroup(groupPosition);
        Subcategory sub = cat.getSubcategories().get(childPosition);

        subcatNameText.setText(sub.getName());
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Linear search by equals over the current categories; returns INVALID_POSITION if nothing
     * matches.
     */
    public int getCategoryPosition(@Nonnull Category target) {
        int len = mCategories.size();
        for (int i = 0; i < len; i++) {
            if (target.equals(mCategories.get(i))) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    public int getSubCategoryPosition(int groupPosition, @Nonnull Subcategory target) {
        Category category = (Category) getGroup(groupPosition);
        List<Subcategory> subcats = category.getSubcategories();
        // Bounded by getChildrenCount rather than the list size. A category with a single
        // subcategory therefore returns INVALID_POSITION even when that subcategory equals the
        // target.
        int len = getChildrenCount(groupPosition);
        for (int i = 0; i < len; i++) {
            if (target.equals(subcats.get(i))) {
                return i;
            }
        }
        return INVALID_POSITION;
    }
}
