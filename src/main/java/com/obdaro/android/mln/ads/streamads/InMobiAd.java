/*
 * Data holder that Gson fills from the JSON content of a native ad, so the underscore field names
 * must match the JSON keys. The image getters never return null: a missing image falls back to a
 * shared ImageRef whose getUrl() returns null.
 */
package com.obdaro.android.mln.ads.streamads;

import com.google.common.base.Objects;

public class InMobiAd {

    private String click_url;
    private String uid;
    private String title;
    private String subtitle;
    private String imp_id;
    private String cta_goal;
    private ImageRef icon_xhdpi;
    private ImageRef image_xhdpi;

    private static ImageRef NULL_IMAGE_REF = new ImageRef() {
        @Override
        public String getUrl() {
            return null;
        }
    };

    public String getClickUrl() {
        return click_url;
    }

    public String getUid() {
        return uid;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getImpId() {
        return imp_id;
    }

    public String getCtaGoal() {
        return cta_goal;
    }

    public ImageRef getImage() {
        return Objects.firstNonNull(image_xhdpi, NULL_IMAGE_REF);
    }

    public ImageRef getIcon() {
        return Objects.firstNonNull(icon_xhdpi, NULL_IMAGE_REF);
    }

    public static class ImageRef {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
