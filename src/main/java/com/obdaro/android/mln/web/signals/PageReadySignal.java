/*
 * Recognises an mln signal whose type parameter is ready and returns a marker instance carrying no
 * data; no other parameter is required.
 */
package com.obdaro.android.mln.web.signals;

import com.google.common.base.Optional;

import java.util.Map;

public class PageReadySignal {
    private static final String TYPE_VALUE = "ready";
    private static final String TYPE_KEY = "type";

    public static Optional<PageReadySignal> create(final PreSignal preSignal) {
        Optional<PageReadySignal> result = Optional.absent();
        if (isTypeMatch(preSignal)) {
            result = Optional.of(new PageReadySignal());
        }
        return result;
    }

    public static boolean isTypeMatch(final PreSignal preSignal) {
        boolean isTypeMatch = false;
        final Map<String, String> params = preSignal.getParameters();
        // Non-mln input gives empty parameters, so this is false for it.
        if (TYPE_VALUE.equals(params.get(TYPE_KEY))) {
            isTypeMatch = true;
        }
        return isTypeMatch;
    }
}
