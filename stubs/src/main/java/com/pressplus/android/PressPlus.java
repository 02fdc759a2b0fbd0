// Stand-in for the PressPlus paywall SDK: the access check. No PressPlus account can be reached
// here, so the reader is not logged in and has not paid: every tick fails. Only a test's own call
// (setLoggedInForTest) may say otherwise; nothing in the app calls it.
package com.pressplus.android;

import android.content.Context;

public class PressPlus {

    private static final PressPlus INSTANCE = new PressPlus();

    private BasePressPlusDelegate mDelegate = new BasePressPlusDelegate();
    private String mBorderId;
    private boolean mLoggedIn = false;

    public static PressPlus GetInstance() {
        return INSTANCE;
    }

    public void setDelegate(BasePressPlusDelegate delegate) {
        mDelegate = delegate;
    }

    public void setBorderID(String borderId) {
        mBorderId = borderId;
    }

    public boolean loggedIn() {
        return mLoggedIn;
    }

    public void setLoggedInForTest(boolean loggedIn) {
        mLoggedIn = loggedIn;
    }

    public void tick(Context context, String contentId, String zoneId) {
        BasePressPlusDelegate delegate = mDelegate;
        if (!delegate.tickPreCheck(contentId)) {
            return;
        }
        if (mLoggedIn) {
            delegate.tickSucceeded(contentId, zoneId);
        } else {
            if (delegate.shouldPresentLightbox()) {
                delegate.willPresentLightbox();
                delegate.didPresentLightbox();
            }
            delegate.tickFailed(contentId, zoneId);
        }
    }
}
