/*
 * Base for control overlays: a FrameLayout that also provides the MediaControls operations.
 */
package com.obdaro.android.mln.video.impl;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class MediaController extends FrameLayout implements MediaControls {

    public MediaController(Context context) {
        super(context);
    }

}
