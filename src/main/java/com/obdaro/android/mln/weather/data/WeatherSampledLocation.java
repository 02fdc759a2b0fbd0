/*
 * Pairs a location with the time and temperature units of a sample, as read by Gson. Time and
 * units are wrapped in Optional because the JSON may omit them, while getLocation returns the raw
 * field, which may be null. SampleTime keeps the service's date and time values as display strings
 * and parses only the epoch.
 */
package com.obdaro.android.mln.weather.data;

import com.google.common.base.Optional;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WeatherSampledLocation implements Serializable {

    @SerializedName("location")
    private WeatherLocation location;

    @SerializedName("date_time")
    private SampleTime time;

    @SerializedName("units")
    private String tempUnits;

    public WeatherLocation getLocation() {
        return location;
    }

    /**
     * fromNullable turns a missing date_time object into absent instead of null.
     */
    public Optional<SampleTime> getTime() {
        return Optional.fromNullable(time);
    }

    public Optional<String> getTempUnits(){
        return Optional.fromNullable(tempUnits);
    }

    private static class SampleTime implements Serializable {

        @SerializedName("full")
        private String  displayFullDateTime;

        @SerializedName("date")
        private String displayDate;

        @SerializedName("hour_minute")
        private String displayTime;

        @SerializedName("timezone")
        private String displayTimezone;

        @SerializedName("epoch")
        private String  epoch;

        @SerializedName("is_night")
        private boolean isNightime;

        public String getDisplayFullDateTime() {
            return displayFullDateTime;
        }

        public String getDisplayDate() {
            return displayDate;
        }

        public String getDisplayTime() {
            return displayTime;
        }

        public String getDisplayTimezone(){
            return displayTimezone;
        }

        public String getDisplayEpoch(){
            return epoch;
        }

        /**
         * Uses Long.parseLong, so "1700000000" gives that value, while null, an empty string or a
         * fraction such as "17.5" gives absent.
         */
        public Optional<Long> getEpoch(){
            Optional<Long> oResult = Optional.absent();
            try{
                oResult = Optional.of(Long.parseLong(epoch));
            }catch(Exception e){}
            return oResult;
        }


        public boolean isNightime() {
            return isNightime;
        }
    }

}
