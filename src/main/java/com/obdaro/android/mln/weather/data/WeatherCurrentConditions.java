/*
 * Maps the current-conditions JSON object onto fields through Gson and exposes them through plain
 * getters. Every measurement, including temperature, wind and humidity, is kept as the text the
 * service sent, so callers must parse values themselves. Keys absent from the JSON leave their
 * fields null.
 */
package com.obdaro.android.mln.weather.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WeatherCurrentConditions implements Serializable {
    
    /**
     * The title is read from the JSON key "weather"; Gson ignores the field name here.
     */
    @SerializedName("weather")
    private String title;

    @SerializedName("icon")
    private WeatherIcon icon;

    /**
     * The widget shows this text with a degree sign appended; the unit arrives separately under
     * temp_unit.
     */
    @SerializedName("temp")
    private String temp;

    @SerializedName("temp_unit")
    private String tempUnit;

    @SerializedName("sunrise")
    private String sunrise;
    
    @SerializedName("sunrise_diff")
    private String sunriseDifference;

    @SerializedName("sunset")
    private String sunset;

    @SerializedName("sunset_diff")
    private String sunsetDifference;

    /**
     * Wind speed, direction and unit come as three separate strings.
     */
    @SerializedName("wind")
    private String windSpeed;

    @SerializedName("wind_dir")
    private String windDirection;

    @SerializedName("wind_unit")
    private String windUnit;

    @SerializedName("chance_of_precip")
    private String chanceOfPrecipitation;

    @SerializedName("heat_index")
    private String heatIndex;

    @SerializedName("windchill")
    private String windchill;

    @SerializedName("feels_like")
    private String feelsLike;

    @SerializedName("dewpoint")
    private String dewPoint;

    @SerializedName("relative_humidity")
    private String relativeHumidity;

    public String getTitle() {
        return title;
    }

    /**
     * The widget loads the large high-resolution URL of this icon for the current view.
     */
    public WeatherIcon getIcon() {
        return icon;
    }

    public String getTemp() {
        return temp;
    }

    public String getTempUnit() {
        return tempUnit;
    }

    public String getSunrise() {
        return sunrise;
    }

    public String getSunriseDifference() {
        return sunriseDifference;
    }

    public String getSunset() {
        return sunset;
    }

    public String getSunsetDifference() {
        return sunsetDifference;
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

    public String getChanceOfPrecipitation() {
        return chanceOfPrecipitation;
    }
    
    public String getHeatIndex() {
        return heatIndex;
    }    
    
    public String getWindchill() {
        return windchill;
    }

    public String getFeelsLike() {
        return feelsLike;
    }

    public String getDewPoint() {
        return dewPoint;
    }

    public String getRelativeHumidity() {
        return relativeHumidity;
    }
}
