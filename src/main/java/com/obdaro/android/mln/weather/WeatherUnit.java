/*
 * Lists the unit systems a weather request may ask for and converts them to and from a settings
 * index and a lowercase string.
 */
package com.obdaro.android.mln.weather;

public enum WeatherUnit {
    METRIC, US, AUTOMATIC;

    /**
     * Indexes 0 and 1 map to METRIC and US; any other value, including negatives, gives AUTOMATIC,
     * which toIndex reports as 2.
     */
    public static WeatherUnit fromIndex(int i){
        switch(i){
            case 0:
                return WeatherUnit.METRIC;

            case 1:
                return WeatherUnit.US;

            default:
                return WeatherUnit.AUTOMATIC;

        }
    }

    public static int toIndex(WeatherUnit value){
        switch(value){
            case METRIC:
                return 0;

            case US:
                return 1;

            default:
                return 2;
        }
    }

    /**
     * Matching ignores case, so "Metric" gives METRIC; unrecognised text falls back to AUTOMATIC.
     */
    public static WeatherUnit fromString(String unit) {
        WeatherUnit result = WeatherUnit.AUTOMATIC;
        if(unit.equalsIgnoreCase(WeatherUnit.METRIC.name()))
            result = WeatherUnit.METRIC;
        else if(unit.equalsIgnoreCase(WeatherUnit.US.name()))
            result = WeatherUnit.US;

        return result;
    }

    /**
     * A null unit counts as AUTOMATIC, so the result is a lowercase constant name such as "us"
     * that fromString reads back.
     */
    public static String getStringForUnit(WeatherUnit unit){
        if(null==unit)
            unit = WeatherUnit.AUTOMATIC;
        return unit.name().toLowerCase();
    }
}
