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

/**
 * Static information about the user like os, device manufacturer, device
 * model, product name, api, language and InstalledApps
 */
class UserState {
	/**
	 * Single process-wide instance. Most setters share the lock with saveToDisk, so a save does
	 * not interleave with those updates.
	 */
	private static final UserState instance = new UserState();
	private static final String PROPERTY_FILE = ".b0b0bf57-012d-4b0f-8266-1ca07820a91a.tordara";
	static final String OS = "os";
	static final String DEVICE = "device";
	static final String BRAND = "brand";
	static final String MODEL = "model";
	static final String PRODUCT = "product";
	static final String API = "api";
	static final String LANGUAGE = "language";
	static final String DEVICE_ID = "device-id";
	static final String INSTALLED_APPS = "installed-apps";
	/**
	 * LOCATION appears only in the map passed with device events. The file stores the two
	 * coordinates under LAST_LATITUDE and LAST_LONGITUDE instead.
	 */
	static final String LOCATION = "location";
	static final String WIFI_LIST = "wifi-list";
	static final String WIFI_CURRENT = "wifi-current";
	
	static final String LAST_LATITUDE = "last-latitude";
	static final String LAST_LONGITUDE = "last-longitude";

	static final String LATITUDE_GPS = "latitude-gps";
	static final String LONGITUDE_GPS = "longitude-gps";
	static final String LATITUDE_WIFI = "latitude-wifi";
	static final String LONGITUDE_WIFI = "longitude-wifi";	
	
	private String os;
	private String device;
	private String brand;
	private String model;
	private String product;
	private String api;
	private String language;
	private String deviceId;
	private String installedApps;
	// Wifi details
	private String wifiList;
	private String wifiCurrent;
	// Location related
	private double lastLatitude;
	private double lastLongitude;

	private UserState() {
	}

	static UserState getInstance() {
		return instance;
	}

	/**
	 * Returns a map of normalized attributes
	 */
	private Map<String, String> getUserState() {
		// Null fields stay null here, unlike in the saved file, where they become empty strings.
		Map<String, String> userState = new HashMap<String, String>();
		userState.put(UserState.OS, this.os);
		userState.put(UserState.DEVICE, this.device);
		userState.put(UserState.BRAND, this.brand);
		userState.put(UserState.MODEL, this.model);
		userState.put(UserState.PRODUCT, this.product);
		userState.put(UserState.API, this.api);
		userState.put(UserState.LANGUAGE, this.language);
		userState.put(UserState.DEVICE_ID, this.deviceId);
		userState.put(UserState.INSTALLED_APPS, this.installedApps);
		userState.put(UserState.LOCATION, getLocation());
		userState.put(UserState.WIFI_LIST, this.wifiList);
		userState.put(UserState.WIFI_CURRENT, this.wifiCurrent);
		return userState;
	}

	// Composite location string "latitude,longitude"
	String getLocation() {
		// This uses Double.toString, so 52.5 and 13.4 give "52.5,13.4". Unset coordinates give
		// "0.0,0.0".
		return lastLatitude + "," + lastLongitude;
	}
	
	synchronized void saveToDisk(Context context) throws IOException {
		Properties newprops = new Properties();
		// Properties does not accept null values, so unset fields are saved as empty strings.
		// After a reload they are "" rather than null.
		newprops.setProperty(OS, (this.os == null) ? "" : this.os);
		newprops.setProperty(DEVICE, (this.device == null) ? "" : this.device);
		newprops.setProperty(BRAND, (this.brand == null) ? "" : this.brand);
		newprops.setProperty(MODEL, (this.model == null) ? "" : this.model);
		newprops.setProperty(PRODUCT, (this.product == null) ? "" : this.product);
		newprops.setProperty(API, (this.api == null) ? "" : this.api);
		newprops.setProperty(LANGUAGE, (this.language == null) ? "" : this.language);
		newprops.setProperty(DEVICE_ID, (this.deviceId == null) ? "" : this.deviceId);
		newprops.setProperty(INSTALLED_APPS, (this.installedApps == null) ? "" : this.installedApps);
		newprops.setProperty(WIFI_LIST, (this.wifiList == null) ? "" : this.wifiList);
		newprops.setProperty(WIFI_CURRENT, (this.wifiCurrent == null) ? "" : this.wifiCurrent);
		newprops.setProperty(LAST_LATITUDE, String.valueOf(this.lastLatitude));
		newprops.setProperty(LAST_LONGITUDE, String.valueOf(this.lastLongitude));
	
		Properties props = new Properties();
		try {			
			props.load(new FileInputStream(new File(Utils.getStorageDir(context), PROPERTY_FILE)));
		} catch (Exception e) {
			// Not a big deal - this could happen when loading props for the very first time
		}
		// The wifi list is ignored when comparing the stored and the new state
		Properties comparePropsOrig = props;
		// comparePropsOrig is the loaded set itself. Only the new set is cloned, so blanking its
		// wifi list here does not change what gets written.
		Properties comparePropsNew = (Properties) newprops.clone();
		comparePropsOrig.setProperty(UserState.WIFI_LIST, "");
		comparePropsNew.setProperty(UserState.WIFI_LIST, "");
		// A missing or unreadable file compares as empty. The first save therefore always counts
		// as a change: it resets the target parameters and records a device event.
		if(!comparePropsOrig.equals(comparePropsNew)) {
			Utils.log("DEVICE STATE CHANGE RECORDED: ");
			Utils.log("CURRENT DEVICE STATE CHANGE: " + comparePropsOrig.toString());
			Utils.log("NEW DEVICE STATE CHANGE: " + comparePropsNew.toString());
			try {
			AtomicFile atomicPropertyFile = new AtomicFile(new File(Utils.getStorageDir(context), PROPERTY_FILE));
			FileOutputStream fos = atomicPropertyFile.startWrite();
			if(fos != null) {
				newprops.store(fos, "SAVED");
				atomicPropertyFile.finishWrite(fos);
			
				// On a state change the enhanced target parameters are reset
				EnhancedTargetParamsState enhancedTargetParamsState = EnhancedTargetParamsState.getInstance();
				// The reset and the event happen only after the new file is committed. If
				// startWrite returns null, neither happens.
				enhancedTargetParamsState.reset(context);
				// When user state gets changed (at least ONE of its values get changed) we record
				// an event
				DeviceEvents.writeEventToDisk(context, getUserState());	
			}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	void loadFromDisk(Context context) throws IOException {
		if (context == null) {
			return;
		}
		Properties props = new Properties();
		try {
			props.load(new FileInputStream(new File(Utils.getStorageDir(context), PROPERTY_FILE)));
		} catch (Exception e) {
			// Not a big deal - this could happen when loading props for the very first time
		}
		// Missing keys keep the in-memory values, so a missing file changes none of them.
		this.os = props.getProperty(OS, this.os);
		this.device = props.getProperty(DEVICE, this.device);
		this.brand = props.getProperty(BRAND, this.brand);
		this.model = props.getProperty(MODEL, this.model);
		this.product = props.getProperty(PRODUCT, this.product);
		this.api = props.getProperty(API, this.api);
		this.language = props.getProperty(LANGUAGE, this.language);
		this.deviceId = props.getProperty(DEVICE_ID, this.deviceId);
		this.installedApps = props.getProperty(INSTALLED_APPS, this.installedApps);
		this.wifiList = props.getProperty(WIFI_LIST, this.wifiList);
		// Current wifi connection
		this.wifiCurrent = props.getProperty(WIFI_CURRENT, this.wifiCurrent);

		// This parse is outside the try. A non-numeric coordinate throws NumberFormatException out
		// of the method, after the string fields above were already updated.
		this.lastLatitude = Double.valueOf(props.getProperty(LAST_LATITUDE, String.valueOf(this.lastLatitude)));
		this.lastLongitude = Double.valueOf(props.getProperty(LAST_LONGITUDE, String.valueOf(this.lastLongitude)));
	}

	String getOs() {
		return os;
	}

	synchronized void setOs(String os) {
		this.os = os;
	}

	String getDevice() {
		return device;
	}

	synchronized void setDevice(String device) {
		this.device = device;
	}

	String getBrand() {
		return brand;
	}

	synchronized void setBrand(String brand) {
		this.brand = brand;
	}

	String getModel() {
		return model;
	}

	synchronized void setModel(String model) {
		this.model = model;
	}

	String getProduct() {
		return product;
	}

	synchronized void setProduct(String product) {
		this.product = product;
	}

	String getApi() {
		return api;
	}

	synchronized void setApi(String api) {
		this.api = api;
	}

	String getLanguage() {
		return language;
	}

	synchronized void setLanguage(String language) {
		this.language = language;
	}

	String getDeviceId() {
		return deviceId;
	}

	void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	String getInstalledApps() {
		return installedApps;
	}

	synchronized void setInstalledApps(String installedApps) {
		this.installedApps = installedApps;
	}

	String getWifiList() {
		return wifiList;
	}

	synchronized void setWifiList(String wifiList) {
		this.wifiList = wifiList;
	}

	String getWifiCurrent() {
		return wifiCurrent;
	}

	synchronized void setWifiCurrent(String wifiCurrent) {
		this.wifiCurrent = wifiCurrent;
	}

	double getLastLatitude() {
		return lastLatitude;
	}

	synchronized void setLastLatitude(double lastLatitude) {
		this.lastLatitude = lastLatitude;
	}

	double getLastLongitude() {
		return lastLongitude;
	}

	synchronized void setLastLongitude(double lastLongitude) {
		this.lastLongitude = lastLongitude;
	}

}
