/*
 * Reads counts of categories and subcategories visited and articles viewed.
 */
package com.obdaro.android.mln.session;

public interface MLNMetricCounter {
  int getCategoriesVisited();
  int getSubcategoriesVisited();
  int getArticlesViewed();
}
