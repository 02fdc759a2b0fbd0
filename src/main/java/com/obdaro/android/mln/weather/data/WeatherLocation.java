/*
 * Describes a place as Gson reads it, with coordinates kept as the strings the service sent. The
 * display getters return that raw text, while getLatitude and getLongitude parse it.
 * getLatLngForLocation combines both parsed values into a map LatLng.
 */
package com.obdaro.android.mln.weather.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Optional;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WeatherLocation implements Serializable {
    
    @SerializedName("country")
    private String countryName;

    /**
     * The widget shows this full name as its location label.
     */
    @SerializedName("full")
    private String fullName;

    @SerializedName("station_id")
    private String stationId;

    @SerializedName("zip")
    private String postalCode;

    @SerializedName("latitude")
    private String latitude;

    @SerializedName("longitude")
    private String longitude;

    public String getFullName() {
        return fullName;
    }

    public String getStationId() {
        return stationId;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getPostalCode() {
        return postalCode;
    }
    
    public String getDisplayLatitude(){
        return latitude;
    }
    
    public String getDisplayLongitude(){
        return longitude;
    }
    
    public Optional<Double> getLatitude(){
        Optional<Double> oResult = Optional.absent();
        // Any failure gives absent: a null field throws NullPointerException and text such as
        // "north" throws NumberFormatException, while "40.71" gives 40.71.
        try{
            oResult = Optional.of(Double.parseDouble(latitude));
        }catch(Exception e){
        }
        return oResult;
    }
    
    public Optional<Double> getLongitude(){
        Optional<Double> oResult = Optional.absent();
        try{
            oResult = Optional.of(Double.parseDouble(longitude));
        }catch(Exception e){
        }
        return oResult;
    }

    public static Optional<LatLng> getLatLngForLocation(WeatherLocation loc){
        Optional<LatLng> result = Optional.absent();
        Optional<Double> lat = loc.getLatitude();
        Optional<Double> lng = loc.getLongitude();

        // Both values must parse, so a valid latitude with a missing longitude still gives absent.
        if(lat.isPresent() && lng.isPresent()){
            result = Optional.of(new LatLng(lat.get(), lng.get()));
        }
        return result;
    }
}
