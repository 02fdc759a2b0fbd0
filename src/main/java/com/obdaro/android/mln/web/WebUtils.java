package com.obdaro.android.mln.web;

import android.text.TextUtils;

public class WebUtils {

    /**
     * Builds a javascript: url calling a page function.
     *
     * @param function the name of the javascript function
     * @param args     the arguments, already written as javascript literals (numbers, JSON)
     * @return the url that calls the function when loaded into a web view
     */
    public static String buildJsCall(String function, String... args) {
        // Arguments are joined with commas and not quoted. For example, ("show", "1", "[2]") gives
        // "javascript:show(1,[2])", and no arguments give "javascript:show()".
        return "javascript:" + function + "(" + TextUtils.join(",", args) + ")";
    }
}
