package com.tordara;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
