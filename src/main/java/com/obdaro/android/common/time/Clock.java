/*
 * Abstract source of the current time as epoch millis and as Joda local date, time and date-time.
 * `systemClock` returns one shared instance backed by the device clock and default time zone.
 * Subclasses can fix the time.
 */
package com.obdaro.android.common.time;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public abstract class Clock {

    /**
     * Each method reads the clock separately, so two calls in a row can cross a second or midnight
     * boundary.
     */
    private static final Clock SYSTEM_CLOCK = new Clock() {
        @Override
        public long timestamp() {
            return System.currentTimeMillis();
        }

        @Override
        public LocalDate today() {
            return LocalDate.now();
        }

        @Override
        public LocalTime time() {
            return LocalTime.now();
        }

        @Override
        public LocalDateTime now() {
            return LocalDateTime.now();
        }
    };

    public static Clock systemClock() {
        return SYSTEM_CLOCK;
    }

    public abstract long timestamp();

    public abstract LocalDate today();

    public abstract LocalTime time();

    public abstract LocalDateTime now();
}
