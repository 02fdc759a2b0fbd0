/*
 * Holds fixed strings for event categories and actions, named by their EVENT_CATEGORY_ and
 * EVENT_ACTION_ prefixes, plus a few labels.
 */
package com.obdaro.android.mln.session;

public class EventConstants {
  /**
   * USER_CLICK and UNKNOWN hold the same text, so a value of "Unknown" matches both.
   */
  public static final String USER_CLICK = "Unknown";
  public static final String EVENT_CATEGORY_NAVIGATION = "Navigation";
  public static final String EVENT_CATEGORY_APPLICATION = "Application";
  public static final String EVENT_CATEGORY_CONTENT = "Content";
  public static final String FRONTPAGE = "Front Page";
  public static final String UNKNOWN = "Unknown";
  public static final String EVENT_ACTION_CATEGORY_SELECTED = "Category Selected";
  public static final String EVENT_ACTION_ARTICLE_VIEWED = "Article Viewed";
  public static final String EVENT_ACTION_IMAGE_VIEWED = "Image Viewed";
  public static final String EVENT_ACTION_PUSH_OPTION = "Push Open";
  public static final String EVENT_ACTION_DRAWER_OPEN = "Drawer Open";
  public static final String EVENT_ACTION_MEDIA_PLAYED = "Media Played";
  public static final String EVENT_ACTION_MEDIA_FAILED = "Media Failed";
  public static final String EVENT_ACTION_SWIPE = "Swipe";
  /**
   * Unlike the others, this value ends with a colon and a space, so text joined after it reads as
   * a label followed by a name.
   */
  public static final String ROOT_CATEGORY = "Root Category: ";
  public static final String EVENT_ACTION_SUBCATEGORY_SELECTED = "Subcategory Selected";
  public static final String EVENT_ACTION_ARTICLE_SET_OPEN = "Article Set Open";
  public static final String EVENT_ACTION_SHARE_VIA_ANDROID = "Share via Android";
  public static final String EVENT_ACTION_WEB_PAGE_VIEWED = "Web Page Viewed";
  public static final String EVENT_CATEGORY_APP_OPEN = "App Open";
  public static final String EVENT_ACTION_APP_OPEN_LAUNCHER = "Launcher";
  public static final String EVENT_ACTION_APP_OPEN_PUSH = "Push";

  /**
   * Like the rest it is a compile-time constant, so callers compiled against it copy the text and
   * must be rebuilt when it changes.
   */
  public static final String EVENT_ACTION_WEATHER_WIDGET_CLICK = "Weather Widget Clicked";
}
