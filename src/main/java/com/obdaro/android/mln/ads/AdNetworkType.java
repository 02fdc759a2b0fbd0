/*
 * Identifies ad networks by numeric string ids and maps ad SDK activity and banner view class
 * names back to a network. A static initializer builds three immutable tables once: activity
 * canonical name to network, network to banner view class names, and a precedence list.
 * getAdNetworkTypeFromView walks the precedence list against a caller's multimap of view class
 * names, and instance resolves an id string with UNKNOWN as the fallback.
 */
package com.obdaro.android.mln.ads;

import android.view.View;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.admarvel.android.ads.AdMarvelView;
import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSetMultimap;
import com.millennialmedia.android.MMActivity;
import com.millennialmedia.android.MMAdView;
import com.vervewireless.advert.AdView;
import com.vervewireless.advert.InterstitialAdActivity;

import java.io.Serializable;
import java.util.List;

public enum AdNetworkType implements Serializable {
    UNKNOWN("-1"),
    ADAGOGO("1"),
    ADMOB("2"),
    ADMOBM("22"),
    QUATTRO("3"),
    JUMPTAP("4"),
    MDOTM("5"),
    MILLENIAL("6"),
    VIDEOEGG("7"),
    GOOGLE("8"),
    ADAGOGO_BFILL("9"),
    MOBCLIX("40"),
    DFP("50"),
    ADMARVEL("60"),
    MICROSOFT("77"),
    FLURRY("80"),
    IAD("92"),
    BRIGHTROLL("110"),
    TAPIT("120"),
    DRAWBRIDGE("130"),
    SMAATO("140"),
    VERVE("150"),
    INMOBI("170"),
    ;

    /**
     * Keys are canonical class names; both AdMarvel activities map to ADMARVEL, and lookups for
     * unlisted names yield null.
     */
    private static final ImmutableMap<String,AdNetworkType> CLASS_TO_NETWORK_MAP;
    /**
     * A multimap, so one network may list several view classes; networks with no entry give an
     * empty collection rather than null.
     */
    private static final ImmutableMultimap<AdNetworkType,String> AD_NETWORK_TO_VIEW_CLASS_MAP;
    /**
     * Sets precedence when views of several networks are present; FLURRY and SMAATO have no view
     * class entries, so they contribute no matches.
     */
    private static final ImmutableList<AdNetworkType> AD_NETWORK_REPORT_ORDER_LIST;
    static {
        ImmutableMap.Builder<String, AdNetworkType> classToNetworkMapBuilder = new ImmutableMap.Builder<String, AdNetworkType>();
        // ImmutableMap.Builder.build throws on duplicate keys, so each activity name may be added
        // only once.
        classToNetworkMapBuilder.put(AdActivity.class.getCanonicalName(),ADMOB);
        classToNetworkMapBuilder.put(MMActivity.class.getCanonicalName(),MILLENIAL);
        classToNetworkMapBuilder.put(AdMarvelActivity.class.getCanonicalName(),ADMARVEL);
        classToNetworkMapBuilder.put(AdMarvelVideoActivity.class.getCanonicalName(),ADMARVEL);
        classToNetworkMapBuilder.put(InterstitialAdActivity.class.getCanonicalName(),VERVE);
        CLASS_TO_NETWORK_MAP = classToNetworkMapBuilder.build();

        ImmutableMultimap.Builder<AdNetworkType,String> adNetworkToViewClassMapBuilder = ImmutableMultimap.builder();
        adNetworkToViewClassMapBuilder.put(VERVE,AdView.class.getCanonicalName());
        adNetworkToViewClassMapBuilder.put(ADMARVEL,AdMarvelView.class.getCanonicalName());
        adNetworkToViewClassMapBuilder.put(MILLENIAL,MMAdView.class.getCanonicalName());
        adNetworkToViewClassMapBuilder.put(DFP,PublisherAdView.class.getCanonicalName());
        // Qualified in full because the imported AdView is the Verve class.
        adNetworkToViewClassMapBuilder.put(ADMOB,com.google.android.gms.ads.AdView.class.getCanonicalName());
        AD_NETWORK_TO_VIEW_CLASS_MAP = adNetworkToViewClassMapBuilder.build();

        ImmutableList.Builder<AdNetworkType> adNetworkReportOrderListBuilder = ImmutableList.builder();
        adNetworkReportOrderListBuilder.add(DFP);
        adNetworkReportOrderListBuilder.add(FLURRY);
        adNetworkReportOrderListBuilder.add(SMAATO);
        adNetworkReportOrderListBuilder.add(ADMARVEL);
        adNetworkReportOrderListBuilder.add(MILLENIAL);
        adNetworkReportOrderListBuilder.add(VERVE);
        adNetworkReportOrderListBuilder.add(ADMOB);
        AD_NETWORK_REPORT_ORDER_LIST = adNetworkReportOrderListBuilder.build();
    }

    public static ImmutableMultimap<AdNetworkType,String> getNetworkToViewClassMap(){
        return AD_NETWORK_TO_VIEW_CLASS_MAP;
    }

		public static List<AdNetworkType> getReportOrderList() {
				return AD_NETWORK_REPORT_ORDER_LIST;
		}

		public static AdNetworkType getTypeForActivity(String activityName){
        return CLASS_TO_NETWORK_MAP.get(activityName);
    }

    /**
     * Linear scan with exact string matching: "22" gives ADMOBM, while "02" or null falls through
     * to UNKNOWN.
     */
    public static AdNetworkType instance(String id ) {
        AdNetworkType adNetworkType = AdNetworkType.UNKNOWN;
        for (AdNetworkType type : AdNetworkType.values()) {
            if (type.value.equals(id)) {
                adNetworkType = type;
                break;
            }
        }
        return adNetworkType;
    }

    private String value;

    AdNetworkType(String id){
        value = id;
    }


    /**
     * Only the keys of the given multimap are examined, never the View values. Example: with keys
     * for the AdMarvelView and MMAdView class names, ADMARVEL wins because it precedes MILLENIAL
     * in the precedence list; with no matching key the result is null.
     */
    public static AdNetworkType getAdNetworkTypeFromView( ImmutableSetMultimap<String,View> candidateViewClassesMap ){
        AdNetworkType result = null;
        for( AdNetworkType networkType : AD_NETWORK_REPORT_ORDER_LIST ){
            ImmutableCollection<String> classNames = AD_NETWORK_TO_VIEW_CLASS_MAP.get(networkType);
            for( String className:classNames ){
                if( candidateViewClassesMap.containsKey(className)){
                    result = networkType;
                    break;
                }
            }
            // The inner break only leaves the class-name loop, so this check stops the outer loop
            // at the first network that matched.
            if( result != null ){
                break;
            }
        }
        return result;
    }

    /**
     * Empty for networks without a registered banner view, such as FLURRY.
     */
    public ImmutableCollection<String> getBannerViewClassNames(){
        return AD_NETWORK_TO_VIEW_CLASS_MAP.get(this);
    }


    public String getId() {
        return value;
    }

    /**
     * Returns the same id string as getId.
     */
    public String getValue() {
        return value;
    }
}
