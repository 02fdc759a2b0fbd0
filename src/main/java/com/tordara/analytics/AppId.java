/*
 * Joins the app id list into one string with a fixed delimiter and splits it back, dropping empty
 * pieces on the way back.
 */
package com.tordara.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Serializes a list of application ids (the app filter) to one string and back.
 */
class AppId {
    private static final String TORDARA_APP_ID_DELIMITER = "~P`";

    private AppId() {
    }

    static String serialize(List<String> appIds) {
        StringBuilder sb = new StringBuilder();
        if (appIds != null) {
            for (String appId : appIds) {
                // The delimiter goes only between ids, so [a, b] gives a~P`b, and a null or empty
                // list gives an empty string.
                if (sb.length() > 0) {
                    sb.append(TORDARA_APP_ID_DELIMITER);
                }
                sb.append(appId);
            }
        }
        return sb.toString();
    }

    static List<String> unserialize(String appIdsStr) {
        List<String> appIds = new ArrayList<String>();
        if (appIdsStr != null) {
            for (String appId : appIdsStr.split(TORDARA_APP_ID_DELIMITER)) {
                // Empty pieces are skipped, so an empty or null string gives an empty list and
                // empty ids do not survive a round trip.
                if (appId.length() > 0) {
                    appIds.add(appId);
                }
            }
        }
        return appIds;
    }
}
