/*
 * Holds the title, text and image URL of a text ad plus its slot position. Instances come only
 * from create, which sets all three fields after construction. None of the fields is checked for
 * null, and there are no setters, so the values are fixed once create returns.
 */
package com.obdaro.android.mln.ads.adagogo;

import java.io.Serializable;

public class TextAdCreative extends PositionableAdCreative implements Serializable {
    private static final long serialVersionUID = -2820490353503601917L;

    private String content;
    private String imageUrl;
    private String title;

    public static TextAdCreative create(String title, String content, String imageUrl,
                                        int position) {
        TextAdCreative result = new TextAdCreative(position);

        result.title = title;
        result.content = content;
        result.imageUrl = imageUrl;

        return result;

    }

    private TextAdCreative(int position) {
        super(position);
    }

    public String getContent() {
        return content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

}
