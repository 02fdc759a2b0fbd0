package com.obdaro.android.mln.paywall;

import android.content.Context;

/**
 * A wrapper interface for paywall functionality
 *
 * Basically we want some sort of factory method to get the right paywall implementation depending
 *   on the configuration.
 * Paywalls may need some sort of initialization method that we can invoke here
 *
 */
public interface Paywall {
    /**
     * Shared fallback returned by PaywallFactory whenever no supported paywall could be built.
     */
    public static final Paywall NO_PAYWALL = new NoPaywall();

    public static interface LoginCallback {
        public void onLoginSuccess();
        public void onLoginFailed();
    }

    /**
     * May throw; PaywallFactory catches and prints any exception from it.
     */
    public void initialize(PaywallConfig config) throws Exception;

    public boolean shouldRequireLogin();

    /**
     * Call only when shouldRequireLogin() is true; NoPaywall throws here and in isLoggedIn().
     */
    public void validateLogin(Context context, LoginCallback onComplete);

    public boolean isLoggedIn();

    /**
     * Does not support paywalls, does not initialize anything, does not require login,
     *   should NEVER be asked to verify login.
     *
     */
    public static class NoPaywall implements Paywall {
        @Override
        public void initialize(PaywallConfig config) throws Exception {
            // must do nothing
        }

        @Override
        public boolean shouldRequireLogin() {
            return false;
        }

        @Override
        public void validateLogin(Context context, LoginCallback callback) {
            throw new RuntimeException("NoPaywall does not support login!");
        }

        @Override
        public boolean isLoggedIn() {
            throw new RuntimeException("NoPaywall does not support login!");
        }
    }

}
