package com.obdaro.android.mln.content.data;

/**
 * The top level json object of a subcategory feed: a {@link Content} read by its feed names.
 */
public class Feed extends Content {

    public String getFirstImage() {
        return getFirst_image();
    }

    public String getFirstDescription() {
        return getFirst_description();
    }
}
