/*
 * Lists the call-to-action kinds with their integer codes; the codes are not contiguous, and no
 * type uses 1.
 */
package com.obdaro.android.mln.ads.adagogo.cta;

public enum AdagogoCallToActionType {

    AD_CLICK(0), /* 0 is a click on the current ad */
    CALL(2),
    REMINDER(3),
    MAP(4),
    WEB(5),
    COUPON(6),
    EMAIL(7),
    VIDEO(8),
    APP_DOWNLOAD(9),
    YOUTUBE(10),
    FACEBOOK(11),
    TWITTER(12);

    private int value;

    private AdagogoCallToActionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
