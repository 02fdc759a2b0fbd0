// Stand-in for the rest of the Verve ad SDK (com.vervewireless.advert): the ad server settings.
package com.vervewireless.advert;

public class VerveAdApi {

    private final String mBaseUrl;

    public VerveAdApi(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }
}
