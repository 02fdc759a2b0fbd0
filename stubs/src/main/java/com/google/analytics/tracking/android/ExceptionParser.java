// Stand-in for the Google Analytics v2 SDK (not served on Maven Central): turns a crash into a description.
package com.google.analytics.tracking.android;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
