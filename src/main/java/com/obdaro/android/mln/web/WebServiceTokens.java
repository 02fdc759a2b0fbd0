/*
 * Holds string constants for code that implements or references this interface. These are names
 * wrapped in underscores such as _AD_ID_ or _EMAIL_, plain fallback values for missing data, one
 * HTTP header name and one argument key. Every value is a String, so numeric-looking fallbacks
 * such as -1 and -999 must be compared as text.
 */
package com.obdaro.android.mln.web;

public interface WebServiceTokens {
    public static final String AD_ID_TOKEN = "_AD_ID_";
    public static final String CATEGORY_ID_TOKEN = "_CATEGORY_ID_";
    public static final String AD_NETWORK_ID_TOKEN = "_AD_NETWORK_ID_";
    public static final String AD_TYPE_ID_TOKEN = "_AD_TYPE_ID_";
    public static final String AD_TYPE_STRING_TOKEN = "_AD_TYPE_STRING_";
    public static final String DEVICE_DESC_TOKEN = "_DEVICE_DESC_";
    public static final String LAST_LATITUDE_TOKEN = "_LAST_LATITUDE_";
    public static final String LAST_LONGITUDE_TOKEN = "_LAST_LONGITUDE_";
    public static final String LAST_SECONDS_TOKEN = "_LAST_SECONDS_";
    public static final String NOT_AN_ARTICLE_ARTICLE_TITLE = "";
    public static final String PHONE_NUMBER_TOKEN = "_PHONE_NUMBER_";
    /**
     * Some tokens occur inside longer ones: _RUN_ID_ in _LAST_RUN_ID_, _LATITUDE_ in
     * _LAST_LATITUDE_, _LONGITUDE_ in _LAST_LONGITUDE_ and _POSTAL_CODE_ in _DEFAULT_POSTAL_CODE_.
     * Replacing the shorter token first by plain text search would also alter the longer one.
     */
    public static final String RUN_ID_TOKEN = "_RUN_ID_";
    public static final String TIMESTAMP_TOKEN = "_TIMESTAMP_";

    /**
     * The standard HTTP header name, not a token, so it has no underscore wrapping.
     */
    public static final String USER_AGENT_PROPERTY = "User-Agent";

    public static final String APP_VERSION_TOKEN = "_APP_VERSION_";
    public static final String AD_STATUS_TOKEN = "_AD_STATUS_";
    public static final String AD_HASH_TOKEN = "_AD_HASH_";
    public static final String LATITUDE_TOKEN = "_LATITUDE_";
    public static final String LONGITUDE_TOKEN = "_LONGITUDE_";
    public static final String CLICK_TYPE_ID_TOKEN = "_CLICK_TYPE_ID_";
    public static final String LAST_RUN_ID_TOKEN = "_LAST_RUN_ID_";
    public static final String ARTICLE_LINK_TOKEN = "_ARTICLE_LINK_";
    public static final String ARTICLE_TITLE_TOKEN = "_ARTICLE_TITLE_";
    /**
     * A default value for article title when the real value could not be determined and yet
     * an article title is needed.
     */
    public static final String DEFAULT_ARTICLE_TITLE = "Unknown";
    /**
     * DEFAULT_LAT_LNG and UNKNOWN_DEFAULT_POSTAL_CODE share the text -999, so a -999 on its own
     * does not show which fallback produced it.
     */
    public static final String DEFAULT_LAT_LNG = "-999";
    public static final String DEFAULT_POSTAL_CODE_TOKEN = "_DEFAULT_POSTAL_CODE_";
    public static final String DEVICE_TYPE_ID_TOKEN = "_DEVICE_TYPE_ID_";
    public static final String DEVICE_UUID_TOKEN = "_DEVICE_UUID_";
    public static final String EMAIL_TOKEN = "_EMAIL_";
    public static final String WS_VERSION_TOKEN = "_WS_VERSION_";
    public static final String POSTAL_CODE_TOKEN = "_POSTAL_CODE_";
    public static final String SELECTED_CATEGORY_TOKEN = "_SELECTED_CATEGORY_";
    public static final String SUBCATEGORY_ID_TOKEN = "_SUBCATEGORY_ID_";
    public static final String ARTICLE_IMAGE_TOKEN = "_ARTICLE_IMAGE_";
    public static final String ARTICLE_SUMMARY_TOKEN = "_ARTICLE_SUMMARY_";

    /**
     * Both unknown-last fallbacks are -1, the same text as the two backfill values below.
     */
    public static final String UNKNOWN_LAST_RUNID = "-1";
    public static final String UNKNOWN_LAST_SECONDS = "-1";
    public static final String UNKNOWN_DEFAULT_POSTAL_CODE = "-999";

    public static final String LINK_ID_TOKEN = "_LINK_ID_";
    public static final String DEVICE_VERSION_TOKEN = "_DEVICE_VERSION_";
    public static final String ANDROID_PHONE_TYPE = "1";
    public static final String BACKFILL_ADAGOGO_ID = "-1";
    public static final String BACKFILL_CLICK_TYPE = "-1";

    /**
     * A plain argument key, without the underscore wrapping the tokens use.
     */
    public static final String UNITS_ARG = "units";
}
