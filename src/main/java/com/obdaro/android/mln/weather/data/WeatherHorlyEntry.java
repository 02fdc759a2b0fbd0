/*
 * Holds one hourly forecast, read by Gson from the JSON keys in its annotations and exposed
 * through getters. WeatherLocationData carries a list of these under hourly_forecasts. As with the
 * other entries, temperature, chance of precipitation and wind are raw strings that callers must
 * parse.
 */
package com.obdaro.android.mln.weather.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WeatherHorlyEntry implements Serializable {

    @SerializedName("title")
    private String title;

    @SerializedName("title_short")
    private String titleShort;

    /**
     * Hourly entries use the key temp, while daily entries use temp_high and temp_low.
     */
    @SerializedName("temp")
    private String temp;

    @SerializedName("temp_unit")
    private String tempUnit;

    @SerializedName("chance_of_precip")
    private String chanceOfPrecipitation;

    @SerializedName("wind")
    private String windSpeed;

    @SerializedName("wind_dir")
    private String windDirection;

    @SerializedName("wind_unit")
    private String windUnit;

    @SerializedName("icon")
    private WeatherIcon icon;

    /**
     * This is a primitive boolean, so when is_night is missing Gson leaves it false rather than
     * null.
     */
    @SerializedName("is_night")
    private boolean isNight;


    public String getTitle() {
        return title;
    }

    public String getTitleShort() {
        return titleShort;
    }

    public String getTemp() {
        return temp;
    }

    public String getTempUnit() {
        return tempUnit;
    }

    public String getChanceOfPrecipitation() {
        return chanceOfPrecipitation;
    }

    public String getWindSpeed() {
        return windSpeed;
    }

    public String getWindDirection() {
        return windDirection;
    }

    public String getWindUnit() {
        return windUnit;
    }

    public WeatherIcon getIcon() {
        return icon;
    }

    public boolean isNight() {
        return isNight;
    }

}
