package com.obdaro.android.tools.data;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Applies the app's fonts to text views. The fonts are system families, so no font asset is needed.
 */
public class FontUtils {

    public enum InternalFont {
        ROBOTO_MEDIUM("sans-serif-medium");

        private final String mFamilyName;

        InternalFont(String familyName) {
            mFamilyName = familyName;
        }
    }

    private FontUtils() {
    }

    public static void setTypeface(TextView textView, InternalFont font) {
        // A null view or font does nothing.
        if (textView == null || font == null) {
            return;
        }
        // The family is resolved by name at runtime, so no font file ships with the app.
        textView.setTypeface(Typeface.create(font.mFamilyName, Typeface.NORMAL));
    }
}
