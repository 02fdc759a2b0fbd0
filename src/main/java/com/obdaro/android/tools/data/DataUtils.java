package com.obdaro.android.tools.data;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.obdaro.android.mln.application.MobileLocalNews;

/**
 * Shared parsing helpers: the one Gson instance of the app and lenient number and version parsing.
 */
public class DataUtils {

    /**
     * Gson instances are thread-safe, so this single one serves every caller.
     */
    private static final Gson GSON = new Gson();

    private DataUtils() {
    }

    /**
     * @return the shared Gson; every model maps by field name or {@code @SerializedName}
     */
    public static Gson gson() {
        return GSON;
    }

    /**
     * Compares a dotted version ("2.1.3") with the running app's version, number by number;
     * missing parts count as 0 and a part that isn't a number counts as 0.
     *
     * @return negative if version is older than the app, 0 if equal, positive if newer
     */
    public static int compareToCurrentAppVersion(String version) {
        return compareVersions(version, MobileLocalNews.getAppVersion());
    }

    static int compareVersions(String left, String right) {
        // A null version counts as empty, and the split is on a literal dot. "2.1" equals "2.1.0",
        // and "2.10" is newer than "2.9" because 10 > 9.
        final String[] leftParts = Strings.nullToEmpty(left).trim().split("\\.");
        final String[] rightParts = Strings.nullToEmpty(right).trim().split("\\.");
        final int length = Math.max(leftParts.length, rightParts.length);
        for (int i = 0; i < length; i++) {
            final int leftPart = i < leftParts.length ? versionPart(leftParts[i]) : 0;
            final int rightPart = i < rightParts.length ? versionPart(rightParts[i]) : 0;
            if (leftPart != rightPart) {
                // The result is always -1, 0 or 1, never the size of the difference.
                return leftPart < rightPart ? -1 : 1;
            }
        }
        return 0;
    }

    private static int versionPart(String part) {
        final Integer value = quietlyParseInteger(part);
        return value == null ? 0 : value;
    }

    /**
     * @return the integer in value, or null if value is null or not an integer
     */
    public static Integer quietlyParseInteger(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Surrounding spaces are ignored. A value too large for an int, such as "99999999999",
            // gives null.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
