package com.obdaro.android.mln.content;

import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

/**
 * Builder class used to filter content for a couple different criteria
 * the filters can be toggled and are matched against {@link com.obdaro.android.mln.content.data.Category} and
 * {@link com.obdaro.android.mln.content.data.Subcategory} objects.
 */
public class ContentFilter {

    //turn filters on by default
    private boolean filterEmptyCategories = true;
    private boolean filterUnknownSubcategoryTypes = true;
    private boolean filterDeadCategories = true;
    private boolean filterDeadSubcategories = true;
    /**
     * A null or empty value turns device filtering off. Every other filter starts on.
     */
    private String filterForDeviceType = null;

    public static ContentFilter create() {
        return new ContentFilter();
    }

    /**
     * Instances come only from create(), and settings are chained through the setters.
     */
    private ContentFilter() {
    }

    /**
     * Applies the filters to a Category instance, removing filtered subcategories from it
     *
     * @param category category to check
     * @return true if the object should be filtered out based on the current filters
     */
    public boolean apply(final Category category) {
        // Side effect: failing subcategories are removed from the category itself. This needs
        // getSubcategories() to return a list whose iterator supports remove whenever something
        // must be removed.
        Preconditions.checkNotNull(category);

        boolean filterOut = false;
        // A dead category is still pruned below. There is no early return.
        if (filterDeadCategories && !category.isLive()) {
            //category must be live to pass
            filterOut = true;
        }

        //then apply filters to subcategories
        final Iterator<Subcategory> iSubcats = category.getSubcategories().iterator();
        // Pruning must come before the empty check. That way a category left with no passing
        // subcategories is filtered out too.
        while (iSubcats.hasNext()) {
            if (apply(iSubcats.next())) {
                iSubcats.remove();
            }
        }

        if (filterEmptyCategories && !category.hasSubcategories()) {
            filterOut = true;
        }

        return filterOut;
    }

    /**
     * Applies the filters to a list of Category instances
     *
     * @param categories categories to check
     * @return a copy of the given List containing the Category instances that PASSED the filters
     */
    public List<Category> apply(final List<Category> categories) {
        // The given list is copied and left as is. The Category objects are shared, though, so
        // their subcategories are pruned even when the category itself is dropped.
        List<Category> modifiableCopy = Lists.newArrayList(categories);
        Iterator<Category> iCats = modifiableCopy.iterator();
        while (iCats.hasNext()) {
            Category cat = iCats.next();
            if (apply(cat)) {
                iCats.remove();
            }
        }

        return modifiableCopy;
    }

    /**
     * Applies the filters to a Subcategory instance
     *
     * @param subcategory subcategory to check
     * @return true if the object should be filtered out based on the current filters
     */
    public boolean apply(Subcategory subcategory) {
        boolean filterOut = false;
        Preconditions.checkNotNull(subcategory);

        // Any single failing check filters the subcategory out. The device check applies only when
        // a device type is set.
        if (!Strings.isNullOrEmpty(filterForDeviceType) && !subcategory.supportsDevice(filterForDeviceType)) {
            filterOut = true;
        } else if (filterUnknownSubcategoryTypes
                   && Subcategory.SubcategoryType.UNKNOWN.equals(subcategory.getType())) {
            filterOut = true;
        } else if (filterDeadSubcategories && !subcategory.isLive()) {
            filterOut = true;
        }

        return filterOut;
    }

    /**
     * Filter out Category instances that are marked as NOT LIVE<br><br>
     * {@link com.obdaro.android.mln.content.data.Category#isLive()}<br><br>
     * default is TRUE
     *
     * @param filter filter or don't filter this field
     * @return the current ContentFilter instance
     */
    public ContentFilter filterDeadCategories(boolean filter) {
        // Every setter returns this, so calls can be chained after create().
        filterDeadCategories = filter;
        return this;
    }

    /**
     * Filter out Subcategory instances that are marked as NOT LIVE<br><br>
     * {@link com.obdaro.android.mln.content.data.Subcategory#isLive()}<br><br>
     * default is TRUE
     *
     * @param filter filter or don't filter this field
     * @return the current ContentFilter instance
     */
    public ContentFilter filterDeadSubcategories(boolean filter) {
        filterDeadSubcategories = filter;
        return this;
    }

    /**
     * Filter out Category instances that have no Subcategory instances<br><br>
     * {@link com.obdaro.android.mln.content.data.Category#hasSubcategories()}<br><br>
     * default is TRUE
     *
     * @param filter filter or don't filter this field
     * @return the current ContentFilter instance
     */
    public ContentFilter filterEmptyCategories(boolean filter) {
        filterEmptyCategories = filter;
        return this;
    }

    /**
     * Filters out Subcategory instances based on the device type they make
     * content available for<br><br>
     * {@link com.obdaro.android.mln.content.data.Subcategory#supportsDevice(String)}<br><br>
     * default is null (no device filtering)
     *
     * @param deviceType the device type value to filter for
     * @return the current ContentFilter instance
     */
    public ContentFilter filterForDeviceType(String deviceType) {
        filterForDeviceType = deviceType;
        return this;
    }

    /**
     * Filter out Subcategory instances whose subcategory type is UNKNOWN<br><br>
     * {@link com.obdaro.android.mln.content.data.Subcategory#getType()} == Subcategory.SubcategoryType.UNKNOWN<br><br>
     * default is TRUE
     *
     * @param filter filter or don't filter this field
     * @return the current ContentFilter instance
     */
    public ContentFilter filterUnknownSubcategoryTypes(boolean filter) {
        filterUnknownSubcategoryTypes = filter;
        return this;
    }

}
