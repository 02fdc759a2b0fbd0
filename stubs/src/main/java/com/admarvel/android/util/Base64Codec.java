// Stand-in for the AdMarvel SDK: its Base64 codec (Android Base64 flags: 8 = URL_SAFE).
package com.admarvel.android.util;

import android.util.Base64;

public class Base64Codec {

    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }

    public static byte[] decode(String input, int flags) {
        return Base64.decode(input, flags);
    }
}
