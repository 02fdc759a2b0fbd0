/*
 * Contract for an article page: reloading, binding to an article id and to versioned subcategory
 * content, font size by index, and whether it handles back presses itself.
 */
package com.obdaro.android.mln.articles.web;

import com.obdaro.android.mln.content.VersionedSubcategoryContent;
import com.obdaro.android.mln.content.data.Subcategory;

public interface ArticlePage {
    public void reloadContent();
    public void setArticleId(String articleId);
    public String getArticleId();
    public void setContent(final Subcategory subcategory, final VersionedSubcategoryContent content);
    public void setFontSizeIndex(int index);
    public boolean shouldOverrideBackPressed();
}
