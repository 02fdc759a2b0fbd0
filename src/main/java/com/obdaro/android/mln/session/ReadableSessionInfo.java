package com.obdaro.android.mln.session;

import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

/**
 * The minimum amount of information about a {@link com.obdaro.android.mln.session.MLNSession}
 * which should be accessible through an external api
 */
public interface ReadableSessionInfo {
    /**
     *
     * @return the amount of time spent in the session or since the last screen change (if this is the most
     * recent session)
     */
    Duration getDuration();

    /**
     *
     * @return the date (and time) that the session was terminated
     */
    LocalDateTime getEndDate();

    /**
     *
     * @return the session prior to this current record
     */
    ReadableSessionInfo getLastSession();

    /**
     *
     * @return the most recently recorded latitude
     */
    double getLatitude();

    /**
     *
     * @return most recently recorded longitude
     */
    double getLongitude();

    /**
     *
     * @return a guid of some sort for this session
     */
    String getSessionId();

    /**
     *
     * @return the date (and time) that the session began
     */
    LocalDateTime getStartDate();

    /**
     *
     * @return true if {@link #getEndDate()} is definitive and {@link #getDuration()} should no longer change
     */
    boolean isClosed();
}
