package com.obdaro.android.common;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Joda time zone provider that answers from the platform's time zones instead of loading Joda's
 * compiled zone data: a zone is the fixed offset its id has now (daylight saving included).
 * Installed by MobileLocalNews through the system property org.joda.time.DateTimeZone.Provider.
 */
public class FastDateTimeZoneProvider implements Provider {

    private static final Set<String> AVAILABLE_IDS;

    static {
        final Set<String> ids = new HashSet<String>(Arrays.asList(TimeZone.getAvailableIDs()));
        // Listed explicitly so "UTC" is always among the available ids, whatever the platform
        // reports.
        ids.add("UTC");
        AVAILABLE_IDS = Collections.unmodifiableSet(ids);
    }

    public FastDateTimeZoneProvider() {
    }

    @Override
    public DateTimeZone getZone(String id) {
        if (id == null || "UTC".equals(id)) {
            return DateTimeZone.UTC;
        }
        if (!AVAILABLE_IDS.contains(id)) {
            // Ids the platform does not know return null rather than a guessed zone.
            return null;
        }
        final TimeZone zone = TimeZone.getTimeZone(id);
        // The zone is the offset in effect now, with no transitions. For a zone at +1:00 in winter
        // and +2:00 in summer, a lookup made in summer gives +2:00 for every instant, winter dates
        // included.
        return DateTimeZone.forOffsetMillis(zone.getOffset(System.currentTimeMillis()));
    }

    @Override
    public Set getAvailableIDs() {
        return AVAILABLE_IDS;
    }
}
