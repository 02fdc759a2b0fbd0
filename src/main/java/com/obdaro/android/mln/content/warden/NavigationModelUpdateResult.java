/*
 * Carries the result of a navigation update: the category list, empty until set, and whether the
 * update failed.
 */
package com.obdaro.android.mln.content.warden;

import com.obdaro.android.mln.content.data.Category;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Define the results of a navigation update.
 */
public class NavigationModelUpdateResult {

    private List<Category> categories = ImmutableList.of();
    private boolean hadError = false;

    public List<Category> getCategories() {
        return this.categories;
    }

    public boolean hadError() {
        return this.hadError;
    }

    public void setCategories(List<Category> categories) {
        // Copies the list into an immutable one, so later changes to the caller's list do not show
        // here.
        this.categories = ImmutableList.copyOf(categories);
    }

    public void setHadError(boolean hadError) {
        this.hadError = hadError;
    }
}
