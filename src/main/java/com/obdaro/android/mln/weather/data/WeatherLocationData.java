/*
 * Root object of the weather response, filled by Gson from request, observed, current_conditions
 * and three lists. Keys missing from the JSON leave their fields null, lists included, so callers
 * that iterate a list need it present in the reply. The widget uses the request location, current
 * conditions and daily forecasts; hourly forecasts and alerts are exposed only through getters.
 */
package com.obdaro.android.mln.weather.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class WeatherLocationData implements Serializable {

    @SerializedName("request")
    private WeatherSampledLocation request;

    @SerializedName("observed")
    private WeatherSampledLocation observed;

    @SerializedName("current_conditions")
    private WeatherCurrentConditions currentConditions;

    @SerializedName("daily_forecasts")
    private List<WeatherDailyEntry> dailyForecasts;

    @SerializedName("hourly_forecasts")
    private List<WeatherHorlyEntry> hourlyForecasts;

    @SerializedName("alerts")
    private List<WeatherAlert> alerts;

    public WeatherSampledLocation getRequest() {
        return request;
    }

    public WeatherSampledLocation getObserved() {
        return observed;
    }

    public WeatherCurrentConditions getCurrentConditions() {
        return currentConditions;
    }

    public List<WeatherDailyEntry> getDailyForecasts() {
        return dailyForecasts;
    }

    public List<WeatherHorlyEntry> getHourlyForecasts() {
        return hourlyForecasts;
    }

    public List<WeatherAlert> getAlerts() {
        return alerts;
    }
}
