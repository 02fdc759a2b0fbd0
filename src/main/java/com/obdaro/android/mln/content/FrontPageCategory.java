/*
 * Fixed Category standing in for the front page: every getter shown is overridden to return a
 * constant, so inherited fields play no part in what callers read through them. It is always live,
 * with type -1, order 0, no image URL, and an empty immutable subcategory list, so any attempt to
 * add to that list throws UnsupportedOperationException.
 */
package com.obdaro.android.mln.content;

import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Pseudo category for the Front Page
 */
public class FrontPageCategory extends Category {

    public static final String FRONTPAGE_CAT_ID = "0";
    public static final String FRONTPAGE_CAT_NAME = "Front Page";
    public static final String FRONTPAGE_SUBCAT_ID = "0";
    public static final String FRONTPAGE_SUBCAT_NAME = "Front Page";

    private static final long serialVersionUID = -5695290280160269087L;

    public static FrontPageCategory getInstance() {
        return instance;
    }

    /**
     * Single shared instance created when the class loads; getInstance always returns this same
     * object.
     */
    private static FrontPageCategory instance = new FrontPageCategory();

    @Override
    public String getId() {
        return FRONTPAGE_CAT_ID;
    }

    @Override
    public boolean isLive() {
        return true;
    }

    @Override
    public String getName() {
        return FRONTPAGE_CAT_NAME;
    }

    @Override
    public int getType() {
        return -1;
    }

    @Override
    public String getImageUrl() {
        return null;
    }

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public List<Subcategory> getSubcategories() {
        return ImmutableList.of();
    }

}
