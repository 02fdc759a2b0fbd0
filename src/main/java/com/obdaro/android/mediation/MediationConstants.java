/*
 * Fixed settings for ad mediation: the adapter timeout, the wait when nothing is selected, debug
 * switches, the metrics URL template and the mediator config location. These are compile-time
 * constants, so changing them requires a rebuild.
 */
package com.obdaro.android.mediation;

public class MediationConstants {

    /**
     * The literal 10e3 is the double 10000.0, so the cast gives 10000 ms, i.e. ten seconds.
     */
    public static final int DEFAULT_ADAPTER_TIMEOUT_MILLIS = (int) 10e3;

    public static final int NO_SELECTION_WAIT_SECONDS = 25;
    
    public static final boolean DEBUG_METRICS = true;
    
    public static final boolean DEBUG_VIEWS = true;
    
    /*
     * Ad Metric URL
     */
    public static final String METRIC_URL = "http://metrics.example/ad_metrics.php?runId=_RUN_ID_&linkId=_LINK_ID_&adNetwork=_AD_NETWORK_ID_&status=_AD_STATUS_&timestamp=_TIMESTAMP_&hash=_AD_HASH_&p_type=1&p_os=_DEVICE_VERSION_&p_descr=_DEVICE_DESC_&appVersion=_APP_VERSION_&adagogoId=_AD_ID_&catId=_CATEGORY_ID_&feedId=_SUBCATEGORY_ID_&clickType=_CLICK_TYPE_ID_&adTypeId=_AD_TYPE_ID_&lat=_LATITUDE_&lng=_LONGITUDE_";
    
    /*
     * 
     * Enables AdMob debugging logs
     * 
     */
    public static final boolean DEBUG_ADMOB = true;
    
    
    
    /*
     * Ad Mediator Configuration File 
     */
    public static final String MEDIATOR_CONFIG = "https://dl.dropbox.com/u/00000000/ad_configs/ad_config.json";
    
}
