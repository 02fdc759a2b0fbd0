package com.obdaro.android.mln.ads.adapters;

/**
 * A collection of static variables needed in advertising in MLN apps
 */
public interface MLNAdvice {

    /**
     * The key by which the category id is to be stored in the advice map
     */
    public static final String CATEGORY_ID = "catId";
    /**
     * The key by which the category name is to be stored in the advice map
     */
    public static final String CATEGORY_NAME = "catName";
    /**
     * The key by which the subcategory id is to be stored in the advice map
     */
    public static final String SUBCATEGORY_ID = "feedId";
    /**
     * The key by which the subcategory name is to be stored in the advice map
     */
    public static final String SUBCATEGORY_NAME = "subcatName";    
    /**
     * The key used when the advice map is for a tag not managed by the plan in
     * use.
     */
    public static final String DEFAULT_TAG = "default";
}
