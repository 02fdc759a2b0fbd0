/*
 * Tracks a per-app session counter and timestamp in a hidden properties file under
 * Utils.getStorageDir, with no external-storage check. loadFromDisk restores both values, restarts
 * the counter at 0 when the gap since the stored timestamp exceeds the session timeout, records
 * the current time and saves immediately. increment adds one and saves, getSession reports the
 * counter as MQ_SID, and getTargetParamState returns the same two values as strings.
 */
package com.tordara.analytics;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

class SessionState {
    private static final SessionState instance;
    private static final String PROPERTY_FILE = ".4c244683-ec4e-44aa-884a-2c76b3e8cfdf.tordara";
    static final String SESSION = "session";
    static final String SESSION_TIMESTAMP = "session-timestamp";
    /**
     * Starts at 0, so getSession always includes MQ_SID, even before any load.
     */
    private int session;
    private long sessionTimestamp;

    static {
        instance = new SessionState();
    }

    private SessionState() {
        this.session = 0;
        this.sessionTimestamp = 0;
    }

    static SessionState getInstance() {
        return instance;
    }

    Map<String, String> getTargetParamState() {
        Map<String, String> enhancedTargetParamsState = new HashMap<String, String>();
        enhancedTargetParamsState.put(SESSION, String.valueOf(this.session));
        enhancedTargetParamsState.put(SESSION_TIMESTAMP, String.valueOf(this.sessionTimestamp));
        return enhancedTargetParamsState;
    }

    synchronized void saveToDisk(Context context) throws IOException {
        Properties newprops = new Properties();
        newprops.setProperty(SESSION, String.valueOf(this.session));
        newprops.setProperty(SESSION_TIMESTAMP, String.valueOf(this.sessionTimestamp));
        Properties props = new Properties();
        // A missing or unreadable file leaves props empty, which never equals newprops with its
        // two keys, so the first save always writes.
        try {
            props.load(new FileInputStream(new File(Utils.getStorageDir(context), PROPERTY_FILE)));
        } catch (Exception e) {
        }
        if (!props.equals(newprops)) {
            try {
                AtomicFile atomicPropertyFile = new AtomicFile(new File(Utils.getStorageDir(context), PROPERTY_FILE));
                FileOutputStream fos = atomicPropertyFile.startWrite();
                if (fos != null) {
                    newprops.store(fos, "SAVED");
                    atomicPropertyFile.finishWrite(fos);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    void loadFromDisk(Context context) throws IOException {
        if (context != null) {
            Properties props = new Properties();
            try {
                props.load(new FileInputStream(new File(Utils.getStorageDir(context), PROPERTY_FILE)));
                // Missing keys fall back to the current in-memory values, so a file without a
                // session key keeps the counter as it is.
                this.session = Integer.valueOf(props.getProperty(SESSION, String.valueOf(this.session))).intValue();
                this.sessionTimestamp = Long.valueOf(props.getProperty(SESSION_TIMESTAMP, String.valueOf(this.sessionTimestamp))).longValue();
                UserSettings userSettings = UserSettings.getInstance(context);
                long currentTimestamp = System.currentTimeMillis();
                // Example: stored timestamp 1,000,000 ms, now 1,700,000 ms, timeout 600,000 ms;
                // the 700,000 ms gap exceeds the timeout, so the counter resets to 0.
                if (currentTimestamp - this.sessionTimestamp > userSettings.getSessionTimoutInMs()) {
                    this.session = 0;
                }
                this.sessionTimestamp = currentTimestamp;
                // Saves at once so the refreshed timestamp is persisted; an exception anywhere in
                // this block is swallowed after the in-memory fields may already have changed.
                saveToDisk(context);
            } catch (Exception e) {
            }
        }
    }

    Map<String, Object> getSession() {
        Map<String, Object> session = new HashMap<String, Object>();
        session.put("MQ_SID", String.valueOf(this.session));
        return session;
    }

    void increment(Context context) {
        try {
            // The counter is raised before saving, so a failed save still leaves the higher value
            // in memory.
            this.session++;
            saveToDisk(context);
        } catch (Exception e) {
        }
    }
}
