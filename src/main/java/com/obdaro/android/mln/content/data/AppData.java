/*
 * Holds the app identity header that Gson fills from the feed JSON; the class has no setters, so
 * the getters only expose the parsed values.
 */
package com.obdaro.android.mln.content.data;

import java.io.Serializable;

public class AppData implements Serializable {

    private String id;
    private String name;
    private String linkid;
    private String modified;


    public String getId() {
        return id;
    }


    public String getName() {
        return name;
    }


    public String getLinkId() {
        return linkid;
    }


    public String getModified() {
        return modified;
    }

}
