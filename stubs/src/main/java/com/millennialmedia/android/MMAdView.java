// Stand-in for the Millennial Media SDK: its banner view.
package com.millennialmedia.android;

import android.content.Context;
import android.widget.FrameLayout;

public class MMAdView extends FrameLayout {

    public MMAdView(Context context) {
        super(context);
    }
}
