// Stand-in for the Google Analytics v2 SDK (not served on Maven Central): the hit dispatcher.
// Nothing is sent over the network; it only keeps the dispatch period and counts dispatch requests.
package com.google.analytics.tracking.android;

public class GAServiceManager {
    private static final GAServiceManager INSTANCE = new GAServiceManager();

    private int mDispatchPeriod = 1800;
    private int mDispatchCount;

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setDispatchPeriod(int seconds) {
        mDispatchPeriod = seconds;
    }

    public synchronized int getDispatchPeriod() {
        return mDispatchPeriod;
    }

    public synchronized void dispatch() {
        mDispatchCount++;
    }

    public synchronized int getDispatchCount() {
        return mDispatchCount;
    }
}
