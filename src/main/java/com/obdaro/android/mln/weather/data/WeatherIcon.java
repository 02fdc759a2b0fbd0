/*
 * Describes a weather icon as Gson reads it: a name, four image URLs in small and large sizes at
 * low and high resolution, and a precipitation flag. The widget loads the large high-resolution
 * URL for current conditions and the small high-resolution URL for daily forecasts.
 */
package com.obdaro.android.mln.weather.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WeatherIcon implements Serializable {

    @SerializedName("name")
    private String name;

    @SerializedName("small")
    private String smallLowRes;

    @SerializedName("small_hres")
    private String smallHighRes;

    @SerializedName("large")
    private String largeLowRes;

    @SerializedName("large_hres")
    private String largeHighRes;

    @SerializedName("is_precip")
    private boolean isPrecipitating;

    public String getName() {
        return name;
    }

    public String getSmallLowResUrl() {
        return smallLowRes;
    }

    public String getSmallHighResUrl() {
        return smallHighRes;
    }

    public String getLargeLowResUrl() {
        return largeLowRes;
    }

    public String getLargeHighResUrl() {
        return largeHighRes;
    }

    public boolean isPrecipitating() {
        return isPrecipitating;
    }
}
