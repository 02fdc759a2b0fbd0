/*
 * Build-time debug switches. Fields of an interface are implicitly public static final constants,
 * so changing one needs a rebuild. As set here, five are true: DEBUG_PARSING,
 * DEBUG_INTERSTITIAL_PLACEMENT, LOCATION, WEATHER and DEBUG_VIDEO.
 */
package com.obdaro.android.mln.debug;

public interface DebugToggles {

    boolean ARTICLE_LIST = false;

    boolean ARTICLE_VIEW = false;
    boolean CATEGORY_SELECTORS = false;
    boolean FRONT_PAGE = false;
    boolean HORIZONTAL_SCROLL_VIEW = false;
    boolean EXPIRATION = false;

    boolean DEBUG_PARSING = true;
    boolean DEBUG_IMAGE_LOADING = false;
    boolean DEBUG_CONTENT = false;

    boolean DEBUG_METRICS = false;

    boolean DEBUG_ADS = false;
    boolean DEBUG_ADMOB_INTERNALS = false;
    boolean DEBUG_BLENDAD = false;
    boolean DEBUG_INTERSTITIAL_PLACEMENT = true;
    boolean DEBUG_ADAGOGO = false;
    boolean DEBUG_AD_METRICS = false;
    boolean DEBUG_MLN_METRICS = false;

    boolean STARTUP = false;
    boolean LOCATION = true;

    boolean WEATHER = true;

    boolean DEBUG_DB = false;

    boolean DEBUG_RESOURCES = false;

    boolean DEBUG_VIDEO = true;

    boolean DEBUG_CONTENT_METRICS = false;

    boolean DEBUG_GENERIC_METRICS = false;

    boolean DEBUG_OVERRIDE = false;

    boolean UPDATE_CHECK = false;
}
