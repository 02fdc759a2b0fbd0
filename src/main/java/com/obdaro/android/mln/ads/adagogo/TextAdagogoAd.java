/*
 * Represents an ad whose creative is text. The static create factory is the only way to build one:
 * it passes the shared ad fields to AdagogoAd and keeps the TextAdCreative that getCreative
 * returns.
 */
package com.obdaro.android.mln.ads.adagogo;

import com.google.common.base.Preconditions;

import java.util.List;

public final class TextAdagogoAd extends AdagogoAd {

    private static final long serialVersionUID = 3638199340361758716L;

    private TextAdCreative mCreative;

    public static TextAdagogoAd create(String id,
                                       String displayName,
                                       AdagogoAdType adType,
                                       String adTypeId,
                                       List<CallToActionDefinition> callsToAction,
                                       String catId,
                                       String subcatId, boolean national,
                                       TextAdCreative creative) {

        TextAdagogoAd result = new TextAdagogoAd(id,
                displayName,
                adType,
                adTypeId,
                callsToAction,
                catId,
                subcatId, national,
                creative);

        return result;

    }

    private TextAdagogoAd(String id,
                          String displayName,
                          AdagogoAdType adType,
                          String adTypeId,
                          List<CallToActionDefinition> callsToAction,
                          String catId,
                          String subcatId, boolean national,
                          TextAdCreative creative) {

        super(id,
                displayName,
                adType,
                adTypeId,
                callsToAction,
                catId,
                subcatId, national);
        // A null creative throws NullPointerException, so getCreative never returns null; note
        // that this check runs only after the superclass constructor has finished.
        Preconditions.checkNotNull(creative);
        this.mCreative = creative;
    }

    /**
     * Narrows the return type to TextAdCreative, so callers need no cast.
     */
    @Override
    public TextAdCreative getCreative() {
        return this.mCreative;
    }

}
