/*
 * Gson model of the top-level feed object: its metadata strings and its list of articles. Fields
 * are filled from json keys of the same names, except source_length, which the annotation maps.
 * The getters return the fields unchanged, so any of them is null when the json leaves it out.
 */
package com.obdaro.android.mln.content.data;

import com.google.common.base.Objects;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A class that models the top level json object for podcast content
 */
public class Feed {

    private String source;

    /**
     * Maps the snake-case json key to this camel-case field; first_image and first_description
     * instead keep the json names as field names.
     */
    @SerializedName("source_length")
    private String sourceLength;

    private String generated;

    private String server;

    private String first_image;

    private String first_description;

    private List<Article> items;



    public String getSource() {
        return source;
    }


    public String getSourceLength() {
        return sourceLength;
    }


    public String getGenerated() {
        return generated;
    }


    public String getServer() {
        return server;
    }


    public String getFirstImage() {
        return first_image;
    }


    public String getFirstDescription() {
        return first_description;
    }


    public List<Article> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                      .add("source", source)
                      .add("sourceLength", sourceLength)
                      .add("generated", generated)
                      .add("server", server)
                      .add("first_image", first_image)
                      .add("first_description", first_description)
                      .add("items", items)
                      .toString();
    }
}
