// Stand-in for the AdMarvel SDK: its error reasons and network names.
package com.admarvel.android.ads;

public class AdMarvelUtils {

    public enum ErrorReason {
        SITE_ID_OR_PARTNER_ID_NOT_PRESENT, NETWORK_CONNECTIVITY_ERROR, NO_AD_FOUND, AD_REQUEST_XML_PARSING_EXCEPTION
    }

    public enum SDKAdNetwork {
        ADMARVEL, GOOGLEPLAY, MILLENNIAL, INMOBI
    }
}
