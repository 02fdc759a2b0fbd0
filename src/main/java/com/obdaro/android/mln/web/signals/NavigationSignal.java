/*
 * Builds a navigation request from an mln signal that has type load and a url parameter, and
 * exposes that url as the target. Any other input gives an absent Optional.
 */
package com.obdaro.android.mln.web.signals;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

public class NavigationSignal {
    private static final String TYPE_VALUE = "load";
    private static final String TYPE_KEY = "type";
    private static String URL_KEY = "url";
    private static final Set<String> REQUIRED_ARGS = ImmutableSet.of(URL_KEY);

    private String url;

    public static Optional<NavigationSignal> create(PreSignal preSignal) {
        Optional<NavigationSignal> result = Optional.absent();
        final Map<String, String> params = preSignal.getParameters();
        // Non-mln input has an empty parameter map, so this test fails for it. The url value may
        // be empty if it was given without =.
        if (TYPE_VALUE.equals(params.get(TYPE_KEY))
                && params.keySet().containsAll(REQUIRED_ARGS)){
            final String url = params.get(URL_KEY);
            result = Optional.of(new NavigationSignal(url));
        }
        return result;
    }
    public NavigationSignal(final String url){
       this.url = url;
    }

    public String getTargetUrl() {
       return url;
    }

}
