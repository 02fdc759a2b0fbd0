// Stand-in for the PressPlus paywall SDK: the app's delegate, with the SDK's defaults.
package com.pressplus.android;

public class BasePressPlusDelegate {

    public String getAPIKey() {
        return "";
    }

    public String getZoneID() {
        return "";
    }

    public void willPresentLightbox() {
    }

    public void didPresentLightbox() {
    }

    public boolean shouldPresentLightbox() {
        return false;
    }

    public boolean tickPreCheck(String contentId) {
        return true;
    }

    public void tickSucceeded(String contentId, String zoneId) {
    }

    public void tickFailed(String contentId, String zoneId) {
    }

    public void tickError(String contentId, String zoneId, PressPlusException exception) {
    }

    public String ppActivityPackageName() {
        return "";
    }
}
