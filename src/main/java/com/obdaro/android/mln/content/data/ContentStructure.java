/*
 * Serves as the top-level Gson target for the content structure JSON: the "DoAppApp" object
 * becomes the AppData header and the "Category" array becomes the category list. Both are returned
 * as parsed and are null when absent from the JSON.
 */
package com.obdaro.android.mln.content.data;

import com.google.common.base.Objects;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class ContentStructure {

    @SerializedName("DoAppApp")
    private AppData header;

    @SerializedName("Category")
    private List<Category> categories;

    public AppData getAppData() {
        return header;
    }

    public List<Category> getCategories() {
        return categories;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                      .add("header", header)
                      .add("categories", categories)
                      .toString();
    }
}
