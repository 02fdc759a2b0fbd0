/*
 * Declares an empty public class with no fields or methods.
 */
package com.obdaro.android.mediation.views;

public class MediatedInterstitialView {
}
