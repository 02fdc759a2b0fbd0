/*
 * Holds one day of forecast read by Gson, with temperatures as raw strings and an icon. The widget
 * upper-cases titleShort for the day label and puts tempHigh on each daily view. It takes today's
 * high and low from the first entry and loads the icon's small high-resolution URL.
 */
package com.obdaro.android.mln.weather.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WeatherDailyEntry implements Serializable {

    @SerializedName("title")
    private String title;

    @SerializedName("title_short")
    private String titleShort;

    @SerializedName("temp_high")
    private String tempHigh;

    @SerializedName("temp_low")
    private String tempLow;

    @SerializedName("temp_unit")
    private String tempUnit;

    @SerializedName("icon")
    private WeatherIcon icon;

    @SerializedName("detail")
    private String detail;

    public String getTitle() {
        return title;
    }

    public String getTitleShort() {
        return titleShort;
    }

    public String getTempHigh() {
        return tempHigh;
    }

    public String getTempLow() {
        return tempLow;
    }

    public String getTempUnit() {
        return tempUnit;
    }

    public WeatherIcon getIcon() {
        return icon;
    }

    public String getDetail() {
        return detail;
    }
}
