package com.obdaro.android.tools.data;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Parsing of setting strings, hex digests and shared regex pieces.
 */
public class StringUtils {

    /** One whitespace character, including the no-break space; a regex atom. */
    public static final String WHITESPACE_CHARCLASS = "[\\s\\u00A0]";

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private StringUtils() {
    }

    /**
     * Surrounding whitespace is trimmed. Null or unparsable input gives defaultValue instead of an
     * exception: " 42 " gives 42, and "4.2" given to the int parser gives the default.
     */
    public static float parseFloatFromSettingString(String value, float defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long parseLongFromSettingString(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseIntFromSettingString(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return true if value is an integer other than 0 ("1" is true; "0", "", null and "yes" are false)
     */
    public static boolean testIntegerTruth(String value) {
        return parseIntFromSettingString(value, 0) != 0;
    }

    /** @return the lowercase hex MD5 of value's UTF-8 bytes */
    public static String md5(String value) {
        return digest("MD5", value);
    }

    /** @return the lowercase hex SHA-1 of value's UTF-8 bytes */
    public static String sha1(String value) {
        return digest("SHA-1", value);
    }

    /**
     * A missing algorithm becomes an unchecked exception, so callers need no catch. A null value
     * throws before any digest is made.
     */
    private static String digest(String algorithm, String value) {
        final byte[] hash;
        try {
            hash = MessageDigest.getInstance(algorithm).digest(value.getBytes(UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(algorithm + " is not available", e);
        }
        // Each byte becomes two hex digits, high nibble first, so 0xA7 becomes "a7" and a 16-byte
        // MD5 gives 32 characters. The & 0xf drops the sign bits that the shift copies in for
        // negative bytes.
        final char[] hex = new char[hash.length * 2];
        for (int i = 0; i < hash.length; i++) {
            hex[i * 2] = HEX_DIGITS[(hash[i] >> 4) & 0xf];
            hex[i * 2 + 1] = HEX_DIGITS[hash[i] & 0xf];
        }
        return new String(hex);
    }
}
