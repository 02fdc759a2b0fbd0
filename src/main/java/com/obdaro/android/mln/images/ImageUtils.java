package com.obdaro.android.mln.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;

public class ImageUtils {
    private static final String TAG = ImageUtils.class.getSimpleName();

    /**
     * Decodes an image file scaled down by a power of two so that it still covers the requested size.
     *
     * @return the bitmap, or null if the file could not be decoded
     */
    public static Bitmap decodeFile(File f, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This first pass only fills outWidth and outHeight; no pixel memory is allocated.
            BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);

            int sampleSize = 1;
            // The size doubles while both halved sides still meet the request. Example: 4000x3000
            // asked for 1000x750 gives 2, then 4 (1000x750), and stops before 8 because 500 <
            // 1000.
            while (bounds.outWidth / (sampleSize * 2) >= reqWidth && bounds.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        } catch (Exception e) {
            Log.e(TAG, "Could not decode " + f, e);
            return null;
        }
    }
}
