/*
 * Turns a parsed mln signal whose type is app into an event holding a category, an action and a
 * label. create checks the match with isTypeMatch and then copies the three parameter values into
 * a new instance; any other input yields an absent Optional.
 */
package com.obdaro.android.mln.web.signals;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

public class AppEventSignal {
    private static final String TYPE_VALUE = "app";
    private static final String ACTION_KEY = "action";
    private static final String CATEGORY_KEY = "category";
    private static final String LABEL_KEY = "label";
    private static final String TYPE_KEY = "type";
    /**
     * All three keys must be present for a match. Their values may still be empty, because a
     * parameter given without = is parsed as an empty string.
     */
    private static final Set<String> REQUIRED_ARGS = ImmutableSet.of(
                                                              CATEGORY_KEY,
                                                              ACTION_KEY,
                                                              LABEL_KEY
                                                    );

    private String mEventCategory;
    private String mEventAction;
    private String mEventLabel;

    public static Optional<AppEventSignal> create(PreSignal preSignal) {
        Optional<AppEventSignal> result = Optional.absent();
        if (isTypeMatch(preSignal)){
            final Map<String, String> params = preSignal.getParameters();
            final String category = params.get(CATEGORY_KEY);
            final String action = params.get(ACTION_KEY);
            final String label = params.get(LABEL_KEY);
            result = Optional.of(new AppEventSignal(category,action,label));
        }
        return result;
    }

    public static boolean isTypeMatch(final PreSignal preSignal){
        boolean typeMatch = false;
        final Map<String,String> params = preSignal.getParameters();
        // A non-mln pre-signal returns empty parameters, so the type lookup yields null and never
        // matches. Example: type=app&category=c&action=a gives false because label is missing.
        if (TYPE_VALUE.equals(params.get(TYPE_KEY))
                && params.keySet().containsAll(REQUIRED_ARGS)){
            typeMatch = true;
        }
        return typeMatch;
    }

    public AppEventSignal(String category, String action, String label) {
        mEventCategory = category;
        mEventAction = action;
        mEventLabel = label;
    }

    public String getEventAction() {
        return mEventAction;
    }
    public String getEventCategory() {
        return mEventCategory;
    }
    public String getEventLabel() {
        return mEventLabel;
    }
}
