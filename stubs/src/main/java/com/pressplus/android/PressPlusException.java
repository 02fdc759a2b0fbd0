// Stand-in for the PressPlus paywall SDK: a failed check.
package com.pressplus.android;

public class PressPlusException extends Exception {

    public PressPlusException(String message) {
        super(message);
    }
}
