package com.tordara.analytics;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Global and User specific settings object that controls the behaviour of the analytics SDK
 */
class UserSettings {
	private static final String AD_EVENTS_URL = "ad-events-url";
	private static final String DEVICE_EVENTS_URL = "device-events-url";
	private static final String TARGET_PARAMS_URL = "target-params-url";
	private static final String STOP_FOR_PERIOD_IN_MS = "stop-for-period-in-ms";
	private static final String STOP_FOR_PERIOD_TIMESTAMP = "stop-for-period-timestamp";
	private static final String APP_FILTER = "app-filter";
	private static final String LOCATION_MASK = "location-mask";
	private static final String ENABLE_LOCATION = "enable-location";
	private static final String ENABLE_INSTALLED_APPS = "enable-installed-apps";
	private static final String ENABLE_WIFI_LIST = "enable-wifi-list";
	private static final String ENABLE_WIFI_CONNECTED = "enable-wifi-connected";
	private static final String TTL_ENHANCED_TARGET_PARAMS_IN_MS = "ttl-enhanced-target-params-ms";
	private static final String SESSION_TIMEOUT_IN_MS = "session-timeout-in-ms";
	private static final String MAX_AD_EVENTS_PER_FLUSH = "max-ad-events-per-flush";
	private static final String PROPERTY_FILE = ".d90cd80e-0419-42d6-a3ab-5021615844e6.tordara";
	/**
	 * The single instance is created eagerly, and every getInstance call reloads it from disk, so
	 * values set in memory but never saved are replaced by stored ones.
	 */
	private static final UserSettings instance = new UserSettings();

	/**
	 * Period (in milliseconds) for which the user has exercised his option to
	 * stop tracking. Possible values are:
	 * period = -1 Stop FOREVER, period = 0 no stop, period > 0 stopped until
	 * stopForPeriodTimestamp + PERIOD milliseconds. Default = 0
	 */
	private long stopForPeriodInMs = 0;

	/**
	 * When the stop period was last started (in epoch time)
	 */
	private long stopForPeriodTimestamp = 0;

	/**
	 * URI of the server to where AdEvents will be consolidated and uploaded to
	 * periodically
	 */
	private String adEventsUrl = "http://a.analytics.example/collector/adEvents";

	/**
	 * URI of the server to where DeviceEvents will be consolidated and uploaded to
	 * periodically
	 */
	private String deviceEventsUrl = "http://a.analytics.example/collector/deviceEvents";

	/**
	 * URI of the server from where enhanced targeting parameters are going to be
	 * downloaded from
	 */
	private String targetParamsUrl = "http://a.analytics.example/collector/targetParams";

	/**
	 * List of installed applications the developer is interested in. By default,
	 * Pandora & Facebook apps
	 */
	private List<String> appFilters = new ArrayList<String>();

	/**
	 * Location precision mask - indicates how precise a location need to be for
	 * location information to be recorded Default = 100 Meters
	 */
	private int locationMask;

	/**
	 * Is location tracking enabled by the user ? Default = true
	 */
	private boolean enableLocation;

	/**
	 * Is apps tracking enabled by the user ? Default = true
	 */
	private boolean enableInstalledApps;

	/**
	 * Is wifi tracking enabled by the user ? Default = true
	 */
	private boolean enableWifiList;

	/**
	 * Is wifi connectivity tracking enabled by the user ? Default = true
	 */
	private boolean enableWifiConnected;

	/**
	 * Time To Live for already downloaded enhanced target parameters. Default = 10
	 * minutes
	 */
	private long ttlEnhancedTargetParamsInMs;

	/**
	 * Session Time out in milliseconds - after how long of inactivity, a session
	 * need to terminated ? Default - 10 minutes.
	 */
	private long sessionTimoutInMs;

	/**
	 * Maximum ad events to be packed in one request to be uploaded to server.
	 * Default = 10
	 */
	private int maxAdEventsPerFlush;

	/**
	 * A null context skips the reload and returns the current values. A stored value that is
	 * present but not numeric makes the reload throw.
	 */
	static UserSettings getInstance(Context context) throws Exception {
		instance.loadFromDisk(context);
		return instance;
	}

	/**
	 * These defaults apply only to keys that neither the stored file nor a load map supplies. 10 *
	 * 60 * 1000 = 600000 ms, which is 10 minutes.
	 */
	private UserSettings() {
		// Defaults
		appFilters.add("com.android.pandora");
		appFilters.add("com.android.facebook");
		locationMask = 100;
		enableLocation = true;
		enableInstalledApps = true;
		enableWifiList = true;
		enableWifiConnected = true;
		ttlEnhancedTargetParamsInMs = 10 * 60 * 1000;
		sessionTimoutInMs = 10 * 60 * 1000;
		maxAdEventsPerFlush = 10;
	}

	/**
	 * Returns true both for -1 and while a period is still running. For example, with timestamp T
	 * and a period of 3600000 it returns true until T + 3600000.
	 */
	public boolean isStopForGood() {
		if (stopForPeriodInMs == -1) {
			return true;
		}
		if ((System.currentTimeMillis() - stopForPeriodTimestamp) < stopForPeriodInMs) {
			return true;
		}
		return false;
	}

	String getAdEventsUrl() {
		return adEventsUrl;
	}

	String getDeviceEventsUrl() {
		return deviceEventsUrl;
	}

	String getTargetParamsUrl() {
		return targetParamsUrl;
	}

	/**
	 * Returns the live list, not a copy. Changes made by a caller become part of the settings and
	 * are written by saveToDisk.
	 */
	List<String> getAppFilters() {
		return appFilters;
	}

	public boolean isEnableLocation() {
		return enableLocation;
	}

	public boolean isEnableInstalledApps() {
		return enableInstalledApps;
	}

	public boolean isEnableWifiList() {
		return enableWifiList;
	}

	public boolean isEnableWifiConnected() {
		return enableWifiConnected;
	}

	public long getTtlEnhancedTargetParamsInMs() {
		return ttlEnhancedTargetParamsInMs;
	}

	public long getSessionTimoutInMs() {
		return sessionTimoutInMs;
	}

	public int getLocationMask() {
		return locationMask;
	}

	public int getMaxAdEventsPerFlush() {
		return maxAdEventsPerFlush;
	}

	/**
	 * Every field is written, including the stop timestamp, so a running stop period survives a
	 * reload. MODE_PRIVATE replaces any earlier file contents.
	 */
	synchronized void saveToDisk(Context context) throws IOException {
		Properties props = new Properties();
		FileOutputStream fos = context.openFileOutput(PROPERTY_FILE, Context.MODE_PRIVATE);
		props.setProperty(STOP_FOR_PERIOD_IN_MS, String.valueOf(stopForPeriodInMs));
		props.setProperty(STOP_FOR_PERIOD_TIMESTAMP, String.valueOf(stopForPeriodTimestamp));
		props.setProperty(AD_EVENTS_URL, this.adEventsUrl);
		props.setProperty(DEVICE_EVENTS_URL, this.deviceEventsUrl);
		props.setProperty(TARGET_PARAMS_URL, this.targetParamsUrl);
		props.setProperty(APP_FILTER, AppId.serialize(appFilters));
		props.setProperty(LOCATION_MASK, this.locationMask + "");
		props.setProperty(ENABLE_LOCATION, String.valueOf(this.enableLocation));
		props.setProperty(ENABLE_INSTALLED_APPS, String.valueOf(this.enableInstalledApps));
		props.setProperty(ENABLE_WIFI_LIST, String.valueOf(this.enableWifiList));
		props.setProperty(ENABLE_WIFI_CONNECTED, String.valueOf(this.enableWifiConnected));
		props.setProperty(TTL_ENHANCED_TARGET_PARAMS_IN_MS, String.valueOf(this.ttlEnhancedTargetParamsInMs));
		props.setProperty(SESSION_TIMEOUT_IN_MS, String.valueOf(this.sessionTimoutInMs));
		props.setProperty(MAX_AD_EVENTS_PER_FLUSH, String.valueOf(this.maxAdEventsPerFlush));
		props.store(fos, "SAVED");
		fos.flush();
		fos.close();
	}

	/**
	 * A null map changes nothing. Keys that are absent keep their current value. Booleans become
	 * false for anything but "true" in any case. A malformed number throws part way through, and
	 * keys applied before it stay applied. Nothing is persisted until saveToDisk.
	 */
	void load(Map<String, String> values) throws Exception {
		if (values != null) {
			// Restart the stop period clock unless we are stopped for good or
			// a stop period is still running.
			if (!isStopForGood()) {
				// This runs before the new period is read, so the check uses the old period. For
				// example, if the old period was 0 and the new one is 3600000, the hour counts
				// from now. If an old period is still running, the new period is measured from the
				// old start.
				stopForPeriodTimestamp = System.currentTimeMillis();
			}

			if (values.containsKey(STOP_FOR_PERIOD_IN_MS)) {
				stopForPeriodInMs = Long.parseLong(values.get(STOP_FOR_PERIOD_IN_MS));
			}
			if (values.containsKey(AD_EVENTS_URL)) {
				adEventsUrl = values.get(AD_EVENTS_URL);
			}
			if (values.containsKey(DEVICE_EVENTS_URL)) {
				deviceEventsUrl = values.get(DEVICE_EVENTS_URL);
			}
			if (values.containsKey(TARGET_PARAMS_URL)) {
				targetParamsUrl = values.get(TARGET_PARAMS_URL);
			}
			if (values.containsKey(APP_FILTER)) {
				appFilters = AppId.unserialize(values.get(APP_FILTER));
			}
			if (values.containsKey(LOCATION_MASK)) {
				locationMask = Integer.parseInt(values.get(LOCATION_MASK));
			}
			if (values.containsKey(ENABLE_LOCATION)) {
				enableLocation = Boolean.parseBoolean(values.get(ENABLE_LOCATION));
			}
			if (values.containsKey(ENABLE_INSTALLED_APPS)) {
				enableInstalledApps = Boolean.parseBoolean(values.get(ENABLE_INSTALLED_APPS));
			}
			if (values.containsKey(ENABLE_WIFI_LIST)) {
				enableWifiList = Boolean.parseBoolean(values.get(ENABLE_WIFI_LIST));
			}
			if (values.containsKey(ENABLE_WIFI_CONNECTED)) {
				enableWifiConnected = Boolean.parseBoolean(values.get(ENABLE_WIFI_CONNECTED));
			}
			if (values.containsKey(TTL_ENHANCED_TARGET_PARAMS_IN_MS)) {
				ttlEnhancedTargetParamsInMs = Long.parseLong(values.get(TTL_ENHANCED_TARGET_PARAMS_IN_MS));
			}
			if (values.containsKey(SESSION_TIMEOUT_IN_MS)) {
				sessionTimoutInMs = Long.parseLong(values.get(SESSION_TIMEOUT_IN_MS));
			}
			if (values.containsKey(MAX_AD_EVENTS_PER_FLUSH)) {
				maxAdEventsPerFlush = Integer.parseInt(values.get(MAX_AD_EVENTS_PER_FLUSH));
			}

		}
	}

	private void loadFromDisk(Context context) throws Exception {
		if (context == null) {
			return;
		}
		Properties props = new Properties();
		// A missing or unreadable file leaves props empty, so every lookup below falls back to the
		// current field.
		try {
			props.load(context.openFileInput(PROPERTY_FILE));
		} catch (Exception e) {
			// Missing or unreadable file - keep current values
		}

		// Each default is the field's own value, so an absent key is a no-op rather than a reset
		// to the constructor default.
		stopForPeriodInMs = Long.valueOf(props.getProperty(STOP_FOR_PERIOD_IN_MS, String.valueOf(stopForPeriodInMs)));
		stopForPeriodTimestamp = Long
				.valueOf(props.getProperty(STOP_FOR_PERIOD_TIMESTAMP, String.valueOf(stopForPeriodTimestamp)));
		adEventsUrl = props.getProperty(AD_EVENTS_URL, adEventsUrl);
		deviceEventsUrl = props.getProperty(DEVICE_EVENTS_URL, deviceEventsUrl);
		targetParamsUrl = props.getProperty(TARGET_PARAMS_URL, targetParamsUrl);
		locationMask = Integer.parseInt(props.getProperty(LOCATION_MASK, locationMask + ""));
		// The default is the current list run through AppId, so an absent key still round-trips
		// the list through serialize and unserialize.
		String appFiltersStr = props.getProperty(APP_FILTER, AppId.serialize(appFilters));
		if (appFiltersStr != null) {
			appFilters = AppId.unserialize(appFiltersStr);
		}
		enableLocation = Boolean.valueOf(props.getProperty(ENABLE_LOCATION, String.valueOf(this.enableLocation)));
		enableInstalledApps = Boolean
				.valueOf(props.getProperty(ENABLE_INSTALLED_APPS, String.valueOf(this.enableInstalledApps)));
		enableWifiList = Boolean.valueOf(props.getProperty(ENABLE_WIFI_LIST, String.valueOf(this.enableWifiList)));
		enableWifiConnected = Boolean
				.valueOf(props.getProperty(ENABLE_WIFI_CONNECTED, String.valueOf(this.enableWifiConnected)));
		ttlEnhancedTargetParamsInMs = Long.valueOf(
				props.getProperty(TTL_ENHANCED_TARGET_PARAMS_IN_MS, String.valueOf(this.ttlEnhancedTargetParamsInMs)));
		sessionTimoutInMs = Long
				.valueOf(props.getProperty(SESSION_TIMEOUT_IN_MS, String.valueOf(this.sessionTimoutInMs)));
		maxAdEventsPerFlush = Integer
				.valueOf(props.getProperty(MAX_AD_EVENTS_PER_FLUSH, String.valueOf(this.maxAdEventsPerFlush)));
	}
}
