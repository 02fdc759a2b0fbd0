/*
 * Base for call-to-action screens. The final onCreate reads the serialized ad and call-to-action
 * definition from the launching intent, logs a click of the subclass's type through
 * AdagogoMetricServiceUtils, then hands both to onCreateCallToAction. Subclasses supply getType
 * and build their UI in onCreateCallToAction. When the call-to-action extra is missing or of
 * another type, the activity finishes without logging.
 */
package com.obdaro.android.mln.ads.adagogo.cta;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoMetricServiceUtils;
import com.obdaro.android.mln.ads.adagogo.CallToActionDefinition;
import com.obdaro.android.mln.ads.adagogo.LauncherActivity;
import com.obdaro.android.mln.application.MLNBaseActivity;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.Serializable;

public abstract class BaseCTAActivity extends MLNBaseActivity {

    public static final String EXTRA_AD_DATA = LauncherActivity.class.getSimpleName()
            + ":EXTRA_AD_DATA";

    public static final String EXTRA_CTA_DATA = LauncherActivity.class.getSimpleName()
            + ":EXTRA_CTA_DATA";

    /**
     * Shared by all subclasses: images are cached in memory and on disk, scaled to fill the view
     * exactly, and decoded as RGB_565, which uses two bytes per pixel instead of four.
     */
    private static final DisplayImageOptions mDefaultDisplayOptions =
            new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisc(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();



    /**
     * Null or empty URLs are skipped. The view with id contentImage must exist in the subclass
     * layout, so call this after setContentView.
     */
    protected void loadImage(String url) {

        if (!Strings.isNullOrEmpty(url)) {
            final ImageView imageView = (ImageView) findViewById(R.id.contentImage);
            final ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(url, imageView, mDefaultDisplayOptions);
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent launchedIntent = getIntent();
        final Serializable ctaData = launchedIntent.getSerializableExtra(EXTRA_CTA_DATA);
        final Serializable adData = launchedIntent.getSerializableExtra(EXTRA_AD_DATA);

        if (null != ctaData && (ctaData instanceof CallToActionDefinition)) {
            final AdagogoAd ad = (AdagogoAd) adData;
            final CallToActionDefinition ctaDef = (CallToActionDefinition) ctaData;

            final AdagogoCallToActionType type = getType();

            // The click is logged before the subclass builds its screen, so it counts even if
            // onCreateCallToAction later fails.
            AdagogoMetricServiceUtils.logAdagogoClick(getApplicationContext(), ad, type);

            onCreateCallToAction(ad, ctaDef);
        } else {
            finish();
        }
    }

    protected abstract AdagogoCallToActionType getType();

    protected abstract void onCreateCallToAction(AdagogoAd ad, CallToActionDefinition ctaDef);

}
