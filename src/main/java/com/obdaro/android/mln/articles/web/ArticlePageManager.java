/*
 * Lets article pages register and unregister themselves with a managing component.
 */
package com.obdaro.android.mln.articles.web;

public interface ArticlePageManager {
    public void registerArticlePage(ArticlePage page);
    public void unregisterArticlePage(ArticlePage page);
}
