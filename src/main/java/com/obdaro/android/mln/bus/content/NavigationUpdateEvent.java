/*
 * Carries the category list for navigation. The initial value and a null given to setCategories
 * both become an empty immutable list, so getCategories never returns null.
 */
package com.obdaro.android.mln.bus.content;

import com.obdaro.android.mln.content.data.Category;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class NavigationUpdateEvent {
    private List<Category> categories = ImmutableList.of();

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories == null ? ImmutableList.<Category>of() : categories;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("categories", categories).toString();
    }
}
