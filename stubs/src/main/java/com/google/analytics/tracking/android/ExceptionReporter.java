// Stand-in for the Google Analytics v2 SDK (not served on Maven Central): an uncaught exception handler
// that reports the crash to a tracker, dispatches, then hands the crash on to the previous handler.
package com.google.analytics.tracking.android;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker mTracker;
    private final GAServiceManager mServiceManager;
    private final Thread.UncaughtExceptionHandler mOriginalHandler;
    private ExceptionParser mExceptionParser;

    public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager,
                             Thread.UncaughtExceptionHandler originalHandler) {
        mTracker = tracker;
        mServiceManager = serviceManager;
        mOriginalHandler = originalHandler;
    }

    public void setExceptionParser(ExceptionParser exceptionParser) {
        mExceptionParser = exceptionParser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String description = mExceptionParser != null
                ? mExceptionParser.getDescription(thread != null ? thread.getName() : null, throwable)
                : String.valueOf(throwable);
        mTracker.sendException(description, true);
        mServiceManager.dispatch();
        if (mOriginalHandler != null) {
            mOriginalHandler.uncaughtException(thread, throwable);
        }
    }
}
