/*
 * Returns JellyBeanMediaController on API level 16 or higher and DefaultMediaController on older
 * devices, both behind the common MediaController type.
 */
package com.obdaro.android.mln.video;

import android.content.Context;
import android.os.Build;

import com.obdaro.android.mln.video.impl.DefaultMediaController;
import com.obdaro.android.mln.video.impl.JellyBeanMediaController;
import com.obdaro.android.mln.video.impl.MediaController;

public class MediaControllerFactory {

    public static MediaController createController(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ?
                new JellyBeanMediaController(context)
                :
                new DefaultMediaController(context);
    }
}
