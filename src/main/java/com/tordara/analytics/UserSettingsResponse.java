package com.tordara.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Encodes a string map as flat text. For example, {a=1, b=2} becomes "a~U#1~U`b~U#2", in the map's
 * iteration order.
 */
class UserSettingsResponse {

	/**
	 * split treats these as regular expressions; none of their characters is special.
	 */
	static String TORDARA_USR_DELIMITER = "~U`";
	static String TORDARA_USR_EQUALS = "~U#";

	/**
	 * A null map gives null and an empty map gives "". A null value is written as "null".
	 */
	static String serialize(Map<String, String> userSettingsMap) {
		if (userSettingsMap != null) {
			String userSettingsSB = "";
			for (Map.Entry<String, String> userSettingsEntry : userSettingsMap.entrySet()) {
				if (userSettingsSB.length() > 0) {
					userSettingsSB = (userSettingsSB + TORDARA_USR_DELIMITER);
				}
				userSettingsSB = userSettingsSB + userSettingsEntry.getKey();
				userSettingsSB = userSettingsSB + TORDARA_USR_EQUALS;
				userSettingsSB = userSettingsSB + userSettingsEntry.getValue();
			}
			return userSettingsSB.toString();
		}
		return null;
	}

	/**
	 * Parts without exactly one separator are dropped, and so is an empty value, because "a~U#"
	 * splits to one element. If no pair is valid, including for "", the result is null rather than
	 * an empty map.
	 */
	static Map<String, String> unserialize(String userSettingsStr) throws Exception {
		if (userSettingsStr == null) {
			return null;
		}

		Map<String, String> userSettingsMap = null;
		String[] userSettings = userSettingsStr.split(TORDARA_USR_DELIMITER);
		for (String userSetting : userSettings) {
			String[] nameValuePair = userSetting.split(TORDARA_USR_EQUALS);
			if (nameValuePair.length == 2) {
				if (userSettingsMap == null) {
					userSettingsMap = new HashMap<String, String>();
				}
				userSettingsMap.put(nameValuePair[0], nameValuePair[1]);
			}
		}
		return userSettingsMap;
	}
}
