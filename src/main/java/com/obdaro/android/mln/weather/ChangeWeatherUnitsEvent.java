/*
 * Bus message carrying a newly chosen weather unit. It is created only through Builder, whose
 * build copies the unit into a new event, so the event cannot change afterwards.
 */
package com.obdaro.android.mln.weather;

public class ChangeWeatherUnitsEvent {
    private WeatherUnit mUnits;

    /**
     * @return the units of the event.
     */
    public WeatherUnit getUnits() {
        return mUnits;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString () {
        return "ChangeWeatherUnitsEvent [mUnits=" + mUnits +
                ""
                +"]";
    }

    public static class Builder {
        private WeatherUnit mUnits;

        public Builder units(WeatherUnit units) {
            mUnits = units;
            return this;
        }

        /**
         * The unit stays null if units() was never called.
         */
        public ChangeWeatherUnitsEvent build() {
            ChangeWeatherUnitsEvent changeWeatherUnitsEvent = new ChangeWeatherUnitsEvent();
            changeWeatherUnitsEvent.mUnits = mUnits;
            return changeWeatherUnitsEvent;
        }
    }

}
