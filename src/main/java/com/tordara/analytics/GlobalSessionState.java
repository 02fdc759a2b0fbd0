/*
 * Keeps a global session counter and its last-seen timestamp in a hidden properties file on
 * external storage, and skips saving, loading and counting when no external directory is
 * available. loadFromDisk reads both values, restarts the counter at 0 if more time than the
 * session timeout has passed since the stored timestamp, stamps the current time and saves at
 * once. increment raises the counter and saves, and getSession reports it as MQ_GSID unless it is
 * still -1.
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

class GlobalSessionState {
	private static final GlobalSessionState instance = new GlobalSessionState();
	
	/**
	 * -1 means no session has been loaded or counted yet; getSession then returns an empty map.
	 */
	private int session = -1;
	private long sessionTimestamp = 0;
	
	//Property name
	private static final String PROPERTY_FILE = ".06ba141d-a652-464b-b7c2-0932d1a1402b.tordara";
	
	//Property keys
	static final String SESSION = "session";
	static final String SESSION_TIMESTAMP = "session-timestamp";
	
	//Singleton instance
	private GlobalSessionState() {
		
	}
	
	static GlobalSessionState getInstance() {
		return instance;
	}
	
	/* Persist data to properties/external storage */
	synchronized void saveToDisk(Context context) throws IOException {
		File externalDir = Utils.getExternalStorageDir(context);
		if(externalDir != null) {
			//Persist changes on storage
			Properties newprops = new Properties();
			newprops.setProperty(SESSION, String.valueOf(this.session));
			newprops.setProperty(SESSION_TIMESTAMP, String.valueOf(this.sessionTimestamp));
			//Compare with old data
			Properties props = new Properties();
			try {
				props.load(new FileInputStream(new File(externalDir, PROPERTY_FILE)));	
			} catch (Exception e) {
			}
			//If there are changes in properties then save it
			if(!props.equals(newprops)) {
				try {
					AtomicFile atomicPropertyFile = new AtomicFile(new File(externalDir, PROPERTY_FILE));		
					FileOutputStream fos = atomicPropertyFile.startWrite();
					if(fos != null) { 
						newprops.store(fos, "SAVED");
						atomicPropertyFile.finishWrite(fos);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}					
			}
		}
	}

	/* Retrieve data from properties/external storage */
	void loadFromDisk(Context context) throws IOException {
		if(context != null) {
			File externalDir = Utils.getExternalStorageDir(context);
			if(externalDir != null) {
					Properties props = new Properties();
					try {
						
						props.load(new FileInputStream(new File(externalDir, PROPERTY_FILE)));				
						// A missing session key becomes 0, unlike the timestamp, which keeps its
						// in-memory value.
						this.session = Integer.valueOf(props.getProperty(SESSION,String.valueOf(0)));
										
						this.sessionTimestamp = Long.valueOf(props.getProperty(SESSION_TIMESTAMP,String.valueOf(this.sessionTimestamp)));
						UserSettings userSettings = UserSettings.getInstance(context);
						long currentTimestamp = System.currentTimeMillis();
						// Example: with a timeout of 1,800,000 ms and a stored timestamp 2,400,000
						// ms old, the gap exceeds the timeout and the counter restarts at 0; a
						// missing timestamp left at 0 gives a gap equal to the whole current epoch
						// time.
						if((currentTimestamp - this.sessionTimestamp) > userSettings.getSessionTimoutInMs()) {
							this.session = 0;								
						}
						// Refreshing the timestamp on each load makes the timeout measure time
						// since the last load, because increment saves without updating it.
						this.sessionTimestamp = currentTimestamp;
						//Save session and timestamp
						saveToDisk(context);
						
					} catch (Exception e) {
					}
			}
		}
		
	}
		
	Map<String, Object> getSession() {
		Map<String, Object> globalSession = new HashMap<String, Object>();
		if(this.session != -1)
			globalSession.put("MQ_GSID", String.valueOf(this.session));
		return globalSession;
	}
	
	void increment(Context context) {
		try {
			File externalDir = Utils.getExternalStorageDir(context);
			if(externalDir != null) {
				// Counted only when external storage exists, so the in-memory value never runs
				// ahead of what can be saved.
				this.session = this.session + 1;
				saveToDisk(context);
			}
		} catch (Exception e) {
			//Supress all exceptions
		}
	}
}
