/*
 * Connects the Paywall interface to the PressPlus singleton. initialize converts the config data
 * and registers this object as the SDK delegate, and validateLogin stores the caller's callback
 * and ticks the "login" content for the configured zone. The SDK's tick results come back through
 * the delegate methods, which report success or failure to that callback. initialize must run
 * before validateLogin or the key and zone getters, since they read mData.
 */
package com.obdaro.android.mln.paywall.pressplus;

import android.content.Context;
import android.util.Log;

import com.obdaro.android.mln.paywall.Paywall;
import com.obdaro.android.mln.paywall.PaywallConfig;
import com.google.common.base.Preconditions;
import com.pressplus.android.BasePressPlusDelegate;
import com.pressplus.android.PressPlus;
import com.pressplus.android.PressPlusException;

import java.lang.ref.WeakReference;

public class PressPlusPaywall extends BasePressPlusDelegate implements Paywall {

    private static final String TAG = PressPlusPaywall.class.getSimpleName();

    private static final String LOGIN_CONTENT_ID = "login";
    private PressPlusData mData;
    /**
     * Held weakly, so a callback with no other strong reference may be collected and its login
     * result dropped.
     */
    private WeakReference<LoginCallback> wLoginCallback;

    public PressPlusPaywall() {
    }

    @Override
    public void initialize(PaywallConfig config) throws Exception {
        Preconditions.checkNotNull(config);
        mData = PressPlusData.convertConfigData(config);
        PressPlus pp = PressPlus.GetInstance();
        pp.setDelegate(this);
        pp.setBorderID("unknown");
}
    @Override
    public boolean shouldRequireLogin() {
        return true;
    }

    @Override
    public void validateLogin(Context context, LoginCallback callback) {
        // Each call replaces the previous callback; a null callback throws NullPointerException
        // before the SDK is ticked.
        wLoginCallback = new WeakReference<LoginCallback>(Preconditions.checkNotNull(callback));
        PressPlus pp = PressPlus.GetInstance();
        pp.tick(context, LOGIN_CONTENT_ID, getZoneID());
    }

    @Override
    public boolean isLoggedIn() {
        PressPlus pp = PressPlus.GetInstance();
        return pp.loggedIn();
    }

    @Override
    public String getAPIKey() {
        return mData.getApiKey();
    }

    @Override
    public String getZoneID() {
        return mData.getZone();
    }

    /**
     * The lightbox and pre-check overrides only log and then defer to the base delegate, so the
     * SDK behaves as the base class decides.
     */
    @Override
    public void didPresentLightbox() {
        Log.i(TAG, "didPresentLightbox");
        super.didPresentLightbox();
    }

    @Override
	public boolean shouldPresentLightbox() {
        Log.i(TAG, "shouldPresentLightbox");
    	return super.shouldPresentLightbox();
    }

    @Override
	public boolean tickPreCheck(String content_id) {
        Log.i(TAG, "tickPreCheck " + content_id);
    	return super.tickPreCheck(content_id);
    }

    @Override
    public void willPresentLightbox() {
        Log.i(TAG, "willPresentLightbox");
        super.willPresentLightbox();
    }

    @Override
	public void tickSucceeded(String content_id, String zone_id) {
        Log.i(TAG, "Tick content " + content_id + " zone " + zone_id + " succeeded");
        // Requires validateLogin to have run first, since wLoginCallback is only assigned there;
        // results for content other than "login" are logged and ignored.
        LoginCallback callback = wLoginCallback.get();
        if (LOGIN_CONTENT_ID.equals(content_id) && (callback != null)) {
            callback.onLoginSuccess();
        }
    }

    @Override
	public void tickFailed(String content_id, String zone_id) {
        Log.i(TAG,"Tick content " + content_id + " zone " + zone_id + " failed");
        LoginCallback callback = wLoginCallback.get();
        if (LOGIN_CONTENT_ID.equals(content_id) && (callback != null)) {
            callback.onLoginFailed();
        }
    }

    @Override
	public void tickError(String content_id, String zone_id, PressPlusException ex) {
        Log.i(TAG,"Tick content " + content_id + " zone " + zone_id + " error: " + ex);
        ex.printStackTrace();
        LoginCallback callback = wLoginCallback.get();
        if (LOGIN_CONTENT_ID.equals(content_id) && (callback != null)) {
            callback.onLoginFailed();
        }
    }

    @Override
	public String ppActivityPackageName() {
        return "com.pressplus.demo.activities";
    }
}
