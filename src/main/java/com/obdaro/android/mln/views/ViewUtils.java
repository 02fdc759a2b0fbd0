/*
 * Converts between dp and pixels by scaling with densityDpi over the platform default density; for
 * example, 10 dp at 320 dpi gives 10 * (320 / 160) = 20 px.
 */
package com.obdaro.android.mln.views;

import android.util.DisplayMetrics;

public class ViewUtils {

    public static int convertDpToNearPixel(float dp, DisplayMetrics metrics){
        return Math.round(convertDpToPixel(dp, metrics));
    }



    public static float convertDpToPixel(float dp, DisplayMetrics metrics){
        float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }


    public static float convertPixelsToDp(float px, DisplayMetrics metrics){
        float dp = px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return dp;
    }


}
