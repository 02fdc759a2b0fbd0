/*
 * Supplies a hard-coded HTML ad and a delayed fake request, so the HTML ad path can be tested
 * without a network call. createTestCreative builds a page with MLN_AD-HEAD and MLN_AD-BODY
 * comment markers, a viewport meta tag made from the density, width and height arguments, and a
 * linked image. The constructor wraps that creative in an ad with one web call-to-action.
 * TestFakeAdagogoAsyncRequest waits five seconds in the background, then hands the callback a new
 * 600x500 fake ad at position 3.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mln.ads.adagogo.cta.AdagogoCallToActionType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

public class TestFakeAdagogoAd extends HTMLAdagogoAd {

    private static final long serialVersionUID = 1L;

    public static HTMLAdCreative createTestCreative(String density,
                                                    String width,
                                                    String height,
                                                    String initialScale,
                                                    int position) {
        // With density "device-dpi", width "600" and height "500", the viewport tag becomes
        // content="target-densitydpi=device-dpi, width=600, height=500".
        return HTMLAdCreative
                .create(
                        // HEAD
                        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>adagogo</title>"
                                + "<!--"
                                + "MLN_AD-HEAD"
                                + "-->"
                                + "<link rel=\"stylesheet\" href=\"http://static.cdn.example/css/ads/deviceassets/htmladwrapper_v2.min.css\">"
                                + "<!--"
                                + "MLN_AD-HEAD"
                                + "--></head>"
                                +

                                // Body
                                "<body> <div style=\"position: absolute; top: 0; left 0; color: red; z-index: 100\"> Width: <span id=\"width\"></span> Height: <span id=\"height\"></span> </div>"
                                + "<!--" + "MLN_AD-BODY" + "--></body></html>",

                        "<meta name=\"viewport\" content=\"target-densitydpi=" + density + ", width=" + width + ", height=" + height + "\" />",
                        "<a href=\"mln://ad/1234\"><img style=\"width: 600px; height: 500px;\" src=\"http://staticdev.cdn.example/ads/1048/20007267_15513_600x500_1361911102_converted.jpg\"></a>",
                        position);
    }

    public TestFakeAdagogoAd(String density, String width, String height,
                             String initialScale,
                             int position) {

        super("1234",
                "sample",
                AdagogoAdType.MOBILE_FRONT_BOX,
                "20",
                ImmutableList
                        .of(CallToActionDefinition
                                .create(
                                        "test",
                                        "test",
                                        AdagogoCallToActionType.WEB,
                                        "http://www.cnn.com",
                                        "none"
                                )),
                "0", "0", true, createTestCreative(density, width, height, initialScale, position));
    }

    @Override
    public HTMLAdCreative getCreative() {
        return super.getCreative();
    }

    public static class TestFakeAdagogoAsyncRequest extends AdagogoRequestAsyncTask {

        private AdagogoRequestCallback mCallback;

        public TestFakeAdagogoAsyncRequest(Context context,
                                           AdAdvisor advisor,
                                           AdagogoAdType adagogoAdType,
                                           AdagogoRequestCallback callback) {
            super(context, advisor, adagogoAdType, callback);

            mCallback = callback;
        }

        /**
         * Delays delivery by five seconds; if the sleep is interrupted, the exception is swallowed
         * and the wait ends early.
         */
        @Override
        protected Optional<AdagogoAd> doInBackground(Void... params) {
            try {
                Thread.sleep(5000);
            } catch (Exception ie) {

            }

            return Optional.absent();
        }

        /**
         * Ignores result and always delivers a fresh fake ad, using the callback reference kept in
         * this subclass.
         */
        @Override
        protected void onPostExecute(com.google.common.base.Optional<AdagogoAd> result) {
            mCallback.onAdsReceived(new TestFakeAdagogoAd("device-dpi", "600", "500", "1.0", 3));
        }

    }

}
