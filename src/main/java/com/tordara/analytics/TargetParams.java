/*
 * Converts a map of target parameters to and from one string, joining each key to its value with
 * ~T# and separating entries with ~T`.
 */
package com.tordara.analytics;

import java.util.HashMap;
import java.util.Map;

class TargetParams {
    static String TORDARA_TP_DELIMITER;
    static String TORDARA_TP_EQUALS;

    static {
        TORDARA_TP_DELIMITER = "~T`";
        TORDARA_TP_EQUALS = "~T#";
    }

    static String serialize(Map<String, Object> targetParamsMap) {
        if (targetParamsMap != null) {
            String targetParamsSB = "";
            for (Map.Entry<String, Object> targetParamsEntry : targetParamsMap.entrySet()) {
                // Entries whose value is not a String are skipped, so they are lost on a round
                // trip.
                if (targetParamsEntry.getValue() instanceof String) {
                    // The delimiter goes before every entry but the first; an empty map yields an
                    // empty string. Example: {a=1, b=2} becomes a~T#1~T`b~T#2, in the map's
                    // iteration order.
                    if (targetParamsSB.length() > 0) {
                        targetParamsSB = new StringBuilder(String.valueOf(targetParamsSB)).append(TORDARA_TP_DELIMITER).toString();
                    }
                    targetParamsSB = new StringBuilder(String.valueOf(targetParamsSB)).append(targetParamsEntry.getKey()).toString();
                    targetParamsSB = new StringBuilder(String.valueOf(targetParamsSB)).append(TORDARA_TP_EQUALS).toString();
                    targetParamsSB = new StringBuilder(String.valueOf(targetParamsSB)).append(targetParamsEntry.getValue()).toString();
                }
            }
            return targetParamsSB.toString();
        }
        return null;
    }

    static Map<String, Object> unserialize(String targetParamsStr) throws Exception {
        if (targetParamsStr == null) {
            return null;
        }
        Map<String, Object> targetParamsMap = null;
        // split takes a regular expression; neither delimiter contains a regex special character,
        // so both match literally.
        for (String targetParam : targetParamsStr.split(TORDARA_TP_DELIMITER)) {
            String[] nameValuePair = targetParam.split(TORDARA_TP_EQUALS);
            // Pieces without exactly one separator, such as an empty string or a key with an empty
            // value, are dropped; if none remain the result is null, not an empty map.
            if (nameValuePair.length == 2) {
                if (targetParamsMap == null) {
                    targetParamsMap = new HashMap<String, Object>();
                }
                targetParamsMap.put(nameValuePair[0], nameValuePair[1]);
            }
        }
        return targetParamsMap;
    }
}
