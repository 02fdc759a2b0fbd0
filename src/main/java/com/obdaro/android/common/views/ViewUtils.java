/*
 * Walks a view tree and builds an immutable multimap from each view's canonical class name to
 * every view of that class.
 */
package com.obdaro.android.common.views;

import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSetMultimap;

public class ViewUtils {

    /**
     * The parent itself is included under its own class name. Because the map is a set multimap,
     * the same view is stored only once per class name.
     */
    public static ImmutableSetMultimap<String, View> getViewHeirarchySnapshot(ViewGroup parent) {
        Preconditions.checkNotNull(parent);
        ImmutableSetMultimap.Builder<String, View> builder = ImmutableSetMultimap.<String, View>builder();
        addChildrenClassAndView(parent, builder);
        return builder.build();
    }

    /**
     * Visits views depth first, each view before its children and children in index order,
     * recursing into every nested ViewGroup.
     */
    private static void addChildrenClassAndView(View child, ImmutableSetMultimap.Builder<String, View> classViewMapBuilder) {
        Preconditions.checkNotNull(child);
        Preconditions.checkNotNull(classViewMapBuilder);
        // `getCanonicalName` is null for anonymous and local classes.
        classViewMapBuilder.put(child.getClass().getCanonicalName(), child);
        if (child instanceof ViewGroup) {
            ViewGroup grp = (ViewGroup) child;
            int childCount;
            if ((childCount = grp.getChildCount()) > 0) {
                for (int i = 0; i < childCount; i++) {
                    View v = grp.getChildAt(i);
                    addChildrenClassAndView(v, classViewMapBuilder);
                }
            }
        }
    }

}
