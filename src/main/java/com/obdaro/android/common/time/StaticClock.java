/*
 * A clock frozen at one epoch-millis instant, handy where time must not move. Unlike the system
 * clock, it turns that instant into date and time fields in UTC rather than in the device's zone.
 */
package com.obdaro.android.common.time;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class StaticClock extends Clock {

    private final long mTime;

    public StaticClock(long time) {
        this.mTime = time;
    }

    @Override
    public long timestamp() {
        return mTime;
    }

    @Override
    public LocalDate today() {
        // Uses UTC, e.g. an instant of 0 gives 1970-01-01 whatever the default zone is.
        return new LocalDate(mTime, DateTimeZone.UTC);
    }

    @Override
    public LocalTime time() {
        return new LocalTime(mTime, DateTimeZone.UTC);
    }

    @Override
    public LocalDateTime now() {
        return new LocalDateTime(mTime, DateTimeZone.UTC);
    }

}
