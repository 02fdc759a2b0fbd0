/*
 * Holds one process-wide map of target parameters and a timestamp, and mirrors them to a hidden
 * properties file in the app's storage directory. loadFromDisk fills both fields from the file,
 * callers change them through the setters, and saveToDisk writes them back only when the
 * serialized form differs from what the file already holds. The map goes through
 * TargetParams.serialize, so only String values survive a save and load round trip.
 * getTargetParamState returns the same two strings that would be persisted.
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

class EnhancedTargetParamsState {
	private static final EnhancedTargetParamsState instance = new EnhancedTargetParamsState();
	/**
	 * Starts empty, but loadFromDisk and reset can replace it with null, so callers of
	 * getEnhancedTargetParams must allow for null.
	 */
	private Map<String, Object> enhancedTargetParams = new HashMap<String, Object>();
	private long enhancedTargetParamsTimestamp = 0;
	//Property name
	private static final String PROPERTY_FILE = ".e3883dc0-5bd6-4b93-840a-5d95d788a87e.tordara";
	
	//Property keys
	static final String ENHANCED_TARGET_PARAMS = "enhanced-target-params";
	static final String ENHANCED_TARGET_PARAMS_TIMESTAMP = "enhanced-target-params-timestamp";
	
	//Singleton instance
	private EnhancedTargetParamsState() {
		
	}
	
	static EnhancedTargetParamsState getInstance() {
		return instance;
	}

	Map<String, String> getTargetParamState() {
		Map<String, String> enhancedTargetParamsState = new HashMap<String, String>();
		// A null map serializes to null, which is stored as an empty string so both entries are
		// always present.
		enhancedTargetParamsState.put(ENHANCED_TARGET_PARAMS, (TargetParams.serialize(enhancedTargetParams) == null)?"":TargetParams.serialize(enhancedTargetParams));
		enhancedTargetParamsState.put(ENHANCED_TARGET_PARAMS_TIMESTAMP, String.valueOf(enhancedTargetParamsTimestamp));
		return enhancedTargetParamsState;
	}
	
	/* Persist data to properties/internal storage */
	synchronized void saveToDisk(Context context) throws IOException {
		//Persist changes on storage
		Properties newprops = new Properties();
		newprops.setProperty(ENHANCED_TARGET_PARAMS, (TargetParams.serialize(enhancedTargetParams) == null)?"":TargetParams.serialize(enhancedTargetParams));
		newprops.setProperty(ENHANCED_TARGET_PARAMS_TIMESTAMP,String.valueOf(enhancedTargetParamsTimestamp));
		
		//Compare with old data
		Properties props = new Properties();
		// A missing or unreadable file leaves props empty, and since newprops always has both keys
		// the comparison below then differs and forces a write.
		try {
			props.load(new FileInputStream(new File(Utils.getStorageDir(context), PROPERTY_FILE)));	
		} catch (Exception e) {
		}
		//If there are changes in properties then save it
		if(!props.equals(newprops)) {
			try {
				// AtomicFile writes to a separate file and only replaces the real one on
				// finishWrite, so a failure mid-write leaves the previous contents in place.
				AtomicFile atomicPropertyFile = new AtomicFile(new File(Utils.getStorageDir(context), PROPERTY_FILE));		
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

	/* Retrieve data from properties/internal storage */
	void loadFromDisk(Context context) throws IOException {
		if(context != null) {
			Properties props = new Properties();
			try {
						
				// Any failure, such as a missing file or a non-numeric timestamp, is swallowed;
				// the map is assigned before the timestamp is parsed, so a bad timestamp still
				// leaves the new map in memory.
				props.load(new FileInputStream(new File(Utils.getStorageDir(context), PROPERTY_FILE)));				
				this.enhancedTargetParams = TargetParams.unserialize(props.getProperty(ENHANCED_TARGET_PARAMS,null));
				// A missing timestamp key falls back to the current in-memory value, so it stays
				// unchanged.
				this.enhancedTargetParamsTimestamp = Long.valueOf(props.getProperty(ENHANCED_TARGET_PARAMS_TIMESTAMP,String.valueOf(this.enhancedTargetParamsTimestamp)));
				
			} catch (Exception e) {
			}			
		}
	}

	public Map<String, Object> getEnhancedTargetParams() {
		return enhancedTargetParams;
	}

	public void setEnhancedTargetParams(Map<String, Object> enhancedTargetParams) {
		this.enhancedTargetParams = enhancedTargetParams;
	}

	public long getEnhancedTargetParamsTimestamp() {
		return enhancedTargetParamsTimestamp;
	}

	public void setEnhancedTargetParamsTimestamp(long enhancedTargetParamsTimestamp) {
		this.enhancedTargetParamsTimestamp = enhancedTargetParamsTimestamp;
	}
	
	/* Reset all enhancedTargetParams */
	void reset(Context context) {
		try {
			// Set to null rather than an empty map; the save below still writes an empty string
			// for it.
			enhancedTargetParams = null;
			enhancedTargetParamsTimestamp = 0;
			saveToDisk(context);
		} catch (Exception e) {
			//Supress all exceptions
		}
	}
}
