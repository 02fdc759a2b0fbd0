/*
 * Holds one weather alert, read by Gson from the keys named in its annotations, with getters only.
 * It is Serializable together with its WeatherIcon.
 */
package com.obdaro.android.mln.weather.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WeatherAlert implements Serializable {

    @SerializedName("title")
    private String title;

    @SerializedName("significance")
    private String significance;

    @SerializedName("description")
    private String description;

    @SerializedName("icon")
    private WeatherIcon icon;

    public String getTitle() { return title; }

    public String getSignificance() {
        return significance;
    }

    public String getDescription() {
        return description;
    }

    public WeatherIcon getIcon() {
        return icon;
    }
}
