/*
 * Guards code by thread: each check compares the calling thread's Looper with the main Looper and
 * throws IllegalStateException, with the given or a default message, on a mismatch.
 */
package com.obdaro.android.tools.data;

import android.os.Looper;

/**
 * Thread checks: each throws an IllegalStateException when called on the wrong thread.
 */
public class Preconditions {

    private Preconditions() {
    }

    public static void checkOnMainThread() {
        checkOnMainThread("Must be called on the main thread");
    }

    public static void checkOnMainThread(String message) {
        if (!isMainThread()) {
            throw new IllegalStateException(message);
        }
    }

    public static void checkNotMainThread(String message) {
        if (isMainThread()) {
            throw new IllegalStateException(message);
        }
    }

    private static boolean isMainThread() {
        // A thread that never prepared a Looper gets null here, so it counts as not the main
        // thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
