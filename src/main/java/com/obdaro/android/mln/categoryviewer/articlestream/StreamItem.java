/*
 * Contract for one row of the article stream: a required id, optional content and display extras,
 * and callbacks for when the row is shown or clicked.
 */
package com.obdaro.android.mln.categoryviewer.articlestream;

import android.view.View;

import com.google.common.base.Optional;

public interface StreamItem {
    void onVisible(View view, String contentCategoryId, String contentSubCategoryId, int position);

    void onClicked(View view, String contentCategoryId, String contentSubCategoryId, int position);

    //definite content
    String getId();
    // optional content
    Optional<String> getImageUrl();
    Optional<String> getTitle();
    Optional<String> getDescription();
    // optional display options
    Optional<String> getDecorationMessage();
    /**
     * Drawable resource id drawn to the left of the decoration message, and only applied when a
     * decoration message is present.
     */
    Optional<Integer> getDecorationIconId();
    Optional<String> getBorderMessage();
}
