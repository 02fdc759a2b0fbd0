/*
 * Assembles the per-request network extras for Google mediation. It draws on the app's shared
 * preferences, the session's banner rotation count and the category advice passed in. Three extras
 * are returned in a fixed order: Millennial extras with the postal code, and custom event extras
 * that give the same string map to four network labels. The third is AdMob extras, whose Bundle
 * also carries sanitized category names. Preference values that are missing appear as "Unknown".
 */
package com.obdaro.android.mln.ads.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.settings.AppSettings;
import com.google.ads.mediation.millennial.MillennialAdapterExtras;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.ads.mediation.customevent.CustomEventExtras;
import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleAdRequestUtils {

    public static final String FLURRY_NETWORK_LABEL = "Flurry";
    public static final String ADMARVEL_NETWORK_LABEL = "AdMarvel";
    public static final String MOBCLIX_NETWORK_LABEL = "Mobclix";
    public static final String DFP_NETWORK_LABEL = "DFP";
    public static final String LINK_ID_KEY = "linkId";
    public static final String GROUP_KEY = "appGroup";
    public static final String DMA_KEY = "appDMA";
    public static final String POSTAL_CODE_KEY = "postalCode";
    public static final String UNKNOWN_VALUE = "Unknown";
    public static final String APP_NAME_KEY = "appName";
    public static final String SESSION_AD_COUNTER_KEY = "SESSION_AD_COUNTER";
    public static final String CATEGORY_NAME = "category";
    public static final String SUBCATEGORY_NAME = "subcategory";
    
    /**
     * requestAdvice must be non-null, though its catName and subcatName entries may be absent. The
     * returned list is immutable.
     */
    public static List<NetworkExtras> getMediationExtras(Context context, Map<String, String> requestAdvice) {
        final ImmutableList.Builder<NetworkExtras> result = ImmutableList.builder();
        final SharedPreferences sharedPreferences = MobileLocalNews.getSharedPreferences(context);
        final String linkId = sharedPreferences.getString("linkid", UNKNOWN_VALUE);
        final String appGroup = sharedPreferences.getString(AppSettings.COMPANY_ID, UNKNOWN_VALUE);
        final String appDMA = sharedPreferences.getString(AppSettings.APP_DMA, UNKNOWN_VALUE);
        final String postalCode = sharedPreferences.getString(AppSettings.DEFAULT_ZIPCODE, UNKNOWN_VALUE);
        final String appName = sharedPreferences.getString("name", UNKNOWN_VALUE);
        final String categoryName = requestAdvice.get("catName");
        final String subcategoryName = requestAdvice.get("subcatName");

        final MillennialAdapterExtras millennialAdapterExtras = new MillennialAdapterExtras();
        millennialAdapterExtras.setPostalCode(postalCode);
        result.add(millennialAdapterExtras);

        MLNSession session = MLNSession.getExistingInstance(context);
        // The rotation count goes only into the custom event map, stored as text under
        // SESSION_AD_COUNTER.
        int rotations = session.getBannerAdRotations();

        HashMap<String, String> customExtras = new HashMap<String, String>();
        customExtras.put(LINK_ID_KEY, linkId);
        customExtras.put(GROUP_KEY, appGroup);
        customExtras.put(DMA_KEY, appDMA);
        customExtras.put(POSTAL_CODE_KEY, postalCode);
        customExtras.put(APP_NAME_KEY, appName);
        customExtras.put(SESSION_AD_COUNTER_KEY, Integer.toString(rotations));

        // All four labels share one HashMap instance. The adapters in this package read postalCode
        // from a HashMap extra like this one.
        CustomEventExtras customEventExtras = new CustomEventExtras();
        customEventExtras.setExtra(FLURRY_NETWORK_LABEL, customExtras);
        customEventExtras.setExtra(ADMARVEL_NETWORK_LABEL, customExtras);
        customEventExtras.setExtra(MOBCLIX_NETWORK_LABEL, customExtras);
        customEventExtras.setExtra(DFP_NETWORK_LABEL, customExtras);
        result.add(customEventExtras);

        Bundle bundleExtras = new Bundle();
        bundleExtras.putString(LINK_ID_KEY, linkId);
        bundleExtras.putString(GROUP_KEY, appGroup);
        bundleExtras.putString(DMA_KEY, appDMA);
        bundleExtras.putString(POSTAL_CODE_KEY, postalCode);
        bundleExtras.putString(APP_NAME_KEY, appName);
        // A subcategory is sent only together with a non-empty category.
        if(!Strings.isNullOrEmpty(categoryName)) {
            bundleExtras.putString(CATEGORY_NAME,sanitize(categoryName));
            if(!Strings.isNullOrEmpty(subcategoryName)) {
                bundleExtras.putString(SUBCATEGORY_NAME,sanitize(subcategoryName));
            }
        }
        final AdMobExtras adMobExtras = new AdMobExtras(bundleExtras);
        result.add(adMobExtras);

        return result.build();
    }

    /**
     * Keeps letters, digits and whitespace, then turns each whitespace character into an
     * underscore. "Arts & Culture" first becomes "Arts  Culture", then "Arts__Culture".
     */
    static final String sanitize(String itemName) {
        String mappedName = 
                CharMatcher.JAVA_LETTER_OR_DIGIT.or(
                    CharMatcher.WHITESPACE).retainFrom(itemName);
        return CharMatcher.WHITESPACE.replaceFrom(mappedName, '_');
    }
}
