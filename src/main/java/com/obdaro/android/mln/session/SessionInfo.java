/*
 * Models one app session: an id, start and end times in epoch milliseconds, a closed flag, a
 * location and a link to the session before it. Gson reads these fields back from per-session JSON
 * files. New sessions come from getNewSessionInfo, which builds an id from a device hash and the
 * clock, then hands the prior session to create. Stored sessions sit in a ".sessions" folder under
 * the app files directory, one file per id. getExistingMostRecentSession parses the file with the
 * newest modification time, or falls back to a shared placeholder session whose getters return
 * fixed values and whose setters do nothing.
 */
package com.obdaro.android.mln.session;

import android.content.Context;
import android.util.Log;

import com.obdaro.android.common.time.Clock;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.tools.data.StringUtils;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;

import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

// CLEANUP: implement equals, hashCode, toString
public class SessionInfo implements ReadableSessionInfo {
    /**
     * Marker for "no location known". The latitude and longitude fields start at this value and
     * the placeholder session returns it. It lies outside any real range, since latitude spans ±90
     * and longitude ±180.
     */
    public static final long INVALID_LAT_LNG = -999;
    private static final String TAG = SessionInfo.class.getSimpleName();

    /**
     * getSessionInfoFile fills %s with the session id, so id "abc" gives the name
     * "session-info-abc".
     */
    private static final String SESSION_JSON_FILE_NAME_FORMAT = "session-info-%s";
    /**
     * getSessionInfoFile and getMostRecentSessionFile both resolve this folder under getFilesDir,
     * so session files are written to and found in the same place.
     */
    private static final String SESSION_JSON_DIRECTORY_NAME = ".sessions";

    /**
     * Stands in when no stored session can be read. Start and end are both "now" on each call and
     * the duration is zero. It reports itself closed, is its own last session, has no backing
     * file, and ignores every setter.
     */
    private static SessionInfo NULL_SESSION = new SessionInfo() {
        @Override
        public Duration getDuration() {
            return Duration.ZERO;
        }

        @Override
        public LocalDateTime getEndDate() {
            return LocalDateTime.now();
        }

        @Override
        public SessionInfo getLastSession() {
            return NULL_SESSION;
        }

        @Override
        public double getLatitude() {
            return INVALID_LAT_LNG;
        }

        @Override
        public double getLongitude() {
            return INVALID_LAT_LNG;
        }

        @Override
        public String getSessionId() {
            return "INVALID_SESSION";
        }

        @Override
        public LocalDateTime getStartDate() {
            return LocalDateTime.now();
        }

        @Override
        public boolean isClosed() {
            return true;
        }

        @Override
        void setEndDate(LocalDateTime endDate) {
        }

        @Override
        void setLastSession(SessionInfo lastSession) {
        }

        @Override
        void setLatitude(double latitude) {
        }

        @Override
        void setLongitude(double longitude) {
        }

        @Override
        File getSessionInfoFile(Context context) {
            return null;
        }
    };

    // JSON serialized fields.
    private Integer id;
    /**
     * Epoch milliseconds. getStartDate and getEndDate read these as UTC instants.
     */
    private long startTime = 0;
    private long endTime = 0;
    private boolean closed = false;
    private double latitude = INVALID_LAT_LNG;
    private double longitude = INVALID_LAT_LNG;
    private String sessionId;
    /**
     * Link to the previous session. Gson reads a nested object here, so a chain of earlier
     * sessions can come back from one file.
     */
    private SessionInfo lastSession = null;

    /**
     * sessionId and clock must be non-null or a NullPointerException is thrown. currentSession may
     * be null and becomes the new session's lastSession.
     */
    static SessionInfo create(String sessionId, Clock clock, SessionInfo currentSession) {
        Preconditions.checkNotNull(sessionId);
        Preconditions.checkNotNull(clock);
        SessionInfo result = new SessionInfo(sessionId, clock, currentSession);
        return result;
    }
    /**
     * The id is the MD5 of the device hash string followed by the current timestamp. Two sessions
     * started at different clock readings on one device therefore get different ids.
     */
    private static String generateRunId(Context context, Clock clock) {
        return StringUtils.md5(MobileLocalNews.getUuidHash(context) + clock.timestamp());
    }
    /**
     * Builds a fresh, open session whose lastSession is the given one, which may be null.
     */
    static SessionInfo getNewSessionInfo(Context context, Clock clock,
                                        SessionInfo lastSession) {
        final String activeRunId = generateRunId(context, clock);
        final SessionInfo currentSession = SessionInfo.create(activeRunId, clock, lastSession);
        return Objects.firstNonNull(currentSession, InvalidSessionInfo.getInstance());
    }

    public SessionInfo() {
    }
    /**
     * Start and end each read the clock, so a new session begins with a duration at or near zero
     * until setEndDate moves the end.
     */
    SessionInfo(String runId, Clock clock, SessionInfo lastSession) {
        sessionId = runId;
        startTime = clock.timestamp();
        endTime = clock.timestamp();
        closed = false;
        this.lastSession = lastSession;
    }
    void close() {
        closed = true;
    }
    @Override
    public Duration getDuration() {
        // Plain millisecond difference. For example, start 1000 and end 61000 give a 60-second
        // Duration.
        return new Duration(endTime - startTime);
    }

    @Override
    public LocalDateTime getEndDate() {
        // Turns the stored epoch milliseconds into the UTC wall-clock time.
        return new LocalDateTime(endTime, DateTimeZone.UTC);
    }
    @Override
    public SessionInfo getLastSession() {
        return lastSession;
    }
    @Override
    public double getLatitude() {
        return latitude;
    }
    @Override
    public double getLongitude() {
        return longitude;
    }
    @Override
    public String getSessionId() {
        return sessionId;
    }
    @Override
    public LocalDateTime getStartDate() {
        return new LocalDateTime(startTime, DateTimeZone.UTC);
    }
    @Override
    public boolean isClosed() {
        return closed;
    }
    void setEndDate(LocalDateTime endDate) {
        Preconditions.checkNotNull(endDate, "Cannot set session end date to null datetime");
        // Reads the local date-time as a UTC time and stores epoch milliseconds. This mirrors
        // getEndDate, so a value set here reads back unchanged.
        this.endTime = endDate.toDateTime(DateTimeZone.UTC).getMillis();
    }
    void setLastSession(SessionInfo lastSession) {
        this.lastSession = lastSession;
    }
    void setLatitude(double latitude) {
        this.latitude = latitude;
    }
    void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Only builds the path and creates no file or folder. A null context fails the precondition
     * check.
     */
    File getSessionInfoFile(Context context) {
        Context appContext = Preconditions.checkNotNull(context).getApplicationContext();
        final File filesDir = appContext.getFilesDir();
        final File sessionDirectory = new File(filesDir, SESSION_JSON_DIRECTORY_NAME);
        final String sessionFileName = String.format(SESSION_JSON_FILE_NAME_FORMAT, sessionId);
        return new File(sessionDirectory, sessionFileName);
    }

    /**
     * Returns NULL_SESSION when no session file exists. If the file cannot be opened, it logs at
     * debug level and still returns NULL_SESSION. FileNotFoundException is the only exception
     * caught here.
     */
    static SessionInfo getExistingMostRecentSession(Context context, Gson gson) {
        SessionInfo result = NULL_SESSION;
        File persistedSession = getMostRecentSessionFile(context);
        if (persistedSession != null) {
            try {
                FileReader sessionFileReader = new FileReader(persistedSession);
                result = gson.fromJson(sessionFileReader, SessionInfo.class);
            } catch (FileNotFoundException e) {
                Log.d(TAG, "Unable to read persisted session: " + persistedSession.getAbsolutePath());
            }
        }
        return result;
    }
    /**
     * Only regular files in the folder are compared, and subfolders are skipped. Returns null when
     * the folder is missing or holds no files.
     */
    static File getMostRecentSessionFile(Context context) {
        final File sessionDirectory = new File(context.getApplicationContext().getFilesDir(), SESSION_JSON_DIRECTORY_NAME);
        File latestFile = null;
        if (sessionDirectory.exists() && sessionDirectory.listFiles() != null) {
            final File[] sessions = sessionDirectory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isFile();
                }
            });
            // Starting at Long.MIN_VALUE lets the first file win even when lastModified reports 0.
            // Later files replace it only when strictly newer, so on a tie the earlier-listed file
            // stays.
            long latestMod = Long.MIN_VALUE;
            for (File session : sessions) {
                if (session.lastModified() > latestMod) {
                    latestFile = session;
                    latestMod = session.lastModified();
                }
            }
        }
        return latestFile;
    }
}
