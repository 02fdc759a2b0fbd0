/*
 * Holds parsed feed output: the articles plus the feed's first image and first description, with
 * the has* checks treating null and empty strings alike. ERROR_RESULT is a shared instance built
 * with the private constructor, so all its fields are null and its hadError() returns true;
 * instances from the public constructor return false.
 */
package com.obdaro.android.mln.content;

import com.obdaro.android.mln.content.data.Article;
import com.google.common.base.Strings;

import java.util.List;

public class FeedParsingResult {

    public static FeedParsingResult ERROR_RESULT = new FeedParsingResult() {
        @Override
        public boolean hadError() {
            return true;
        }
    };

    private String firstImage;
    private String firstDescription;
    private List<Article> articles;

    private FeedParsingResult() {

    }

    public FeedParsingResult(String firstImage, String firstDescription, List<Article> articles) {
        this.firstImage = firstImage;
        this.firstDescription = firstDescription;
        this.articles = articles;
    }

    public List<Article> getArticles() {
        return articles;
    }

    public String getFirstDescription() {
        return firstDescription;
    }

    public String getFirstImage() {
        return firstImage;
    }

    public boolean hadError() {
        return false;
    }

    public boolean hasFirstDescription() {
        return !Strings.isNullOrEmpty(firstDescription);
    }

    public boolean hasFirstImage() {
        return !Strings.isNullOrEmpty(firstImage);
    }
}
