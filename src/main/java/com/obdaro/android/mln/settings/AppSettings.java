/*
 * Defines preference keys and imports a settings stream into SharedPreferences. The numeric keys
 * name settings that arrive in the stream, and most keys prefixed with TAG hold local state.
 * update parses the whole stream into a map with SettingsParser, stores each entry with the type
 * its key expects, and then commits once. The checksum of the last imported settings index is kept
 * so that a caller can skip a re-import when shouldUpdateSettingsIndex returns false, and can
 * record the new value with storeSettingsIndexChecksum. Instance methods hold the Context only
 * weakly. The static getAdOption reads stored values to choose an ad fill mode.
 */
package com.obdaro.android.mln.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.tools.data.StringUtils;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class AppSettings implements Serializable {

    public static final String APP_NAME_KEY = "name";
    public static final String LINK_ID_KEY = "linkid";

    /**
     * This key is stored as a boolean by enforceTypeAndCommit and read only by getAdOption.
     */
    private static final String DFP_ONLY_ENABLED_BOOL = "100121";

    /**
     * Because wContext is transient, a deserialized instance has a null wContext, and its instance
     * methods then fail in checkNotNull.
     */
    private static final long serialVersionUID = -488712800771288626L;

    /**
     * The latitude and longitude settings fall back to this value when enforceTypeAndCommit cannot
     * parse them.
     */
    public static final Float INVALID_LAT_LNG = -999.0f;
    public static final int DEFAULT_ARTICLE_FONT_SIZE_INDEX = 0;

    private static final String TAG = AppSettings.class.getSimpleName();
    /**
     * The TAG prefix keeps this local key apart from the numeric keys that come from the settings
     * stream.
     */
    private static final String LAST_SETTINGSGZ_CHECKSUM_KEY = TAG + ".LAST_SETTINGSGZ_CHECKSUM_KEY";

    //////////////////////////////////////////////////////////////////////////////////
    ///Constants for the names of various App Settings
    ///Most are auto-populated from the parsing of the Settings.gz File

    public static final String SPLASH_IMAGE = "100004";
    public static final String SPLASH_IMAGE_HIRES = "100021";
    public static final String TABLET_LOGO = "100027";
    public static final String UGC_WEBSERVICE_URL = "100023";
    public static final String ADVANCED_WEATHER_URL = "100118";

    //////////////////////////////////////////////////////////////////////////////////
    ///Ad Network Settings
    public static final String AD_METRICS_WEBSERVICE_URL = "100066";
    public static final String MLN_AD_REMINDER_URL = "100056";
    public static final String MLN_ADAGOGO_URL = "100062";
    public static final String MLN_AD_IMPRESSION_SERVICE = "100063";
    public static final String MLN_AD_CLICK_SERVICE = "100115";
    public static final String DFP_AD_UNIT_ID = "100119";

    public static final String BANNER_MEDIATION_ID_ANDROID = "100088";
    public static final String ARTICLE_STREAM_INMOBI = "100134";
    public static final String ARTICLE_STREAM_BACKFILL_LIMIT_INT = "100133";
    public static final String ARTICLE_STREAM_ADAGOGO_LIMIT_INT = "100132";

    //////////////////////////////////////////////////////////////////////////////////
    ///Stored State Data
    public static final String CONDITIONS_CURRENT_TEMP_KEY = TAG + "CONDITIONS_CURRENT_TEMP";

    public static final String CONDITIONS_HIGH_TEMPERATURE_KEY = TAG + "CONDITIONS_HIGH_TEMPERATURE_KEY";

    public static final String CONDITIONS_LOW_TEMPERATURE_KEY = TAG + "CONDITIONS_LOW_TEMPERATURE_KEY";

    public static final String CONDITIONS_LOCATION_NAME_KEY = TAG + "CONDITIONS_LOCATION_NAME_KEY";

    public static final String CONDITIONS_IMAGE_KEY = TAG + "CONDITIONS_IMAGE_KEY";

    public static final String CONDITIONS_IMAGE_URL_KEY = TAG + "CONDITIONS_IMAGE_URL_KEY";

    public static final String CONDITIONS_TEMPERATURE_FORMAT_KEY = TAG + "CONDITIONS_TEMPERATURE_FORMAT_KEY";

    public static final String CONTENT_GZ_SAVE_FILE_NAME = "CURRENT_CONTENTGZ";

    public static final String REQUESTED_APP_REVIEW = TAG + "REQUESTED_APP_REVIEW";

    public static final String SHOWN_DRAWER_ON_FIRST_OPEN = TAG + "SHOWN_DRAWER_ON_FIRST_OPEN";

    public static final String GCM_PUSH_REG_ID = TAG + ".GCM_PUSH_REG_ID";

    public static final String GCM_PUSH_REG_TIME = TAG + ".GCM_PUSH_REG_TIME";

    public static final String USER_PUSH_OPTED_IN = TAG + ".USER_PUSH_OPTED_IN";

    /**
     * getAdOption reads this as a string and resolves it through AdNetworkFillOption.instance.
     */
    public static final String AD_FILL_OPTION = "ad_option_id";

    public static final String IMAGES_GZ_SAVE_FILE_NAME = "IMAGES_CONTENTGZ";
    //////////////////////////////////////////////////////////////////////////////////
    ///Stored Files Settings
    public static final String CONTENT_FEEDS_INDEX_URL = "100041";
    public static final String IMAGE_INDEX_URL = "100042";

    ///////////////////////////////////////////////////////////////////////////////////
    ///Push Notification Settings
    public static final String ANDROID_PUSH_PROJECT_ID = "100131";

    public static final String PUSH_REGISTER_MIN_DATE_SEC_LONG = "100129";

    ///////////////////////////////////////////////////////////////////////////////////
    ///Misc Settings
    public static final String DEFAULT_ZIPCODE = "100002";
    public static final String DEFAULT_LATITUDE_FLOAT = "100000";
    public static final String DEFAULT_LONGITUDE_FLOAT = "100001";
    public static final String PUSH_REGISTRATION_URL = "100130";
    public static final String HIDE_WEATHER_WIDGET_BOOL = "100015";
    public static final String APP_DMA = "100093";
    public static final String COMPANY_ID = "100094";
    public static final String MLN_SHARE_URL = "100047";
    public static final String APP_UPDATE_URL = "100049";
    public static final String MLN_TRAFFIC_URL = "100069";
    public static final String WEATHER_URL = "100054";
    public static final String WEATHER_RADAR_URL = "100055";
    public static final String ARTICLE_BASE_URL = "100122";
    public static final String ARTICLE_STREAM_BASE_URL = "100112";
    public static final String ARTICLE_STREAM_HTML_TEMPLATE_URL = "100111";
    public static final String ARTICLE_HTML_TEMPLATE_URL = "100123";
    public static final String CTA_MAP_URL = "100071";
    public static final String WEATHER_RADAR_STATIC_URL = "100126";
    public static final String WEATHER_RADAR_ANIMATED_URL = "100127";
    public static final String PAYWALL_CONFIG = "100114";
    public static final String MLN_AD_ROTATION_LENGTH_INT = "100091";
    public static final String BACKFILL_ROTATION_LENGTH_INT = "100090";

    public static final String ARTICLE_FONT_SIZE_INDEX = "ARTICLE_FONT_SIZE_INDEX";

    //////////////////////////////////////////////////////////////////////////////////
    //Terms of service and Privacy Settings
    public static final String MLN_TERMS_URL = "100072";
    public static final String MLN_PRIVACY_POLICY_URL = "100073";

    public static final String OMNITURE_ID = "100116";
    public static final String OMNITURE_SERVER = "100117";

    public static final String GOOGLE_ANALYTICS_NATIVE_ADMIN = "100105";
    public static final String GOOGLE_ANALYTICS_NATIVE_PARTNER = "100107";
    public static final String SUPPORT_EMAIL = "100102";
    public static final String SUPPORT_WEBSITE = "100135";
    public static final String ENABLE_MLN_METRICS_BOOL = "100108";
    public static final String RN_METRICS_WEBSERVICE_URL = "100065";
    public static final String MLN_METRICS_WEBSERVICE_URL = "100067";
    public static final String COMSCORE_CLIENT_ID = "100109";
    public static final String COMSCORE_PUB_SEC = "100110";
    public static final String QUANTCAST_ID = "100125";

    /**
     * AboutActivity reads this as a boolean, which works because enforceTypeAndCommit stores it
     * with putBoolean rather than as a string.
     */
    public static final String HIDE_DOAPP_BRANDING_BOOL = "100137";
    public static final String OPEN_MENU = "100138";

    /////////////////////////////////////////////////////////////////////////////////////
    ///Functions
    public static AdNetworkFillOption getAdOption(Context context) {
        // The checks run in order of precedence: the disable-ads flag, stored under another
        // class's key, forces NONE; otherwise the DFP-only flag gives DFP_ONLY; otherwise the
        // stored fill-mode string is resolved, and NONE is used when it is missing.
        AdNetworkFillOption result = null;
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        boolean disableAds = prefs.getBoolean("AdvancedSettingsFragment.DISABLE_ADS", false);
        if (!disableAds) {
            boolean dfpOnlyEnabled = prefs.getBoolean(AppSettings.DFP_ONLY_ENABLED_BOOL, false);
            if (dfpOnlyEnabled) {
                result = AdNetworkFillOption.DFP_ONLY;
            } else {
                String fillMode = prefs.getString(AppSettings.AD_FILL_OPTION, AdNetworkFillOption.NONE.getValue());
                result = AdNetworkFillOption.instance(fillMode);
            }
        }
        // firstNonNull turns the null left by the disabled-ads path, or any null from instance,
        // into NONE, so callers never receive null.
        return Objects.firstNonNull(result, AdNetworkFillOption.NONE);
    }

    ////////////////////////////////////////////////////////////////////////////////////
    ///Object Members
    private transient WeakReference<Context> wContext = null;

    /**
     * A WeakReference keeps this object from holding the Context alive; once the Context is
     * collected, every instance method throws IllegalArgumentException from checkArgument.
     */
    public AppSettings(Context context) {
        checkNotNull(context);
        this.wContext = new WeakReference<>(context);
    }

    public Optional<String> getSettingsIndexChecksum() {
        checkNotNull(wContext);
        checkArgument(wContext.get() != null, "Context has been gc'd from MLNSetting, cannot recover");
        final Context context = wContext.get();
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        return Optional.fromNullable(prefs.getString(LAST_SETTINGSGZ_CHECKSUM_KEY, null));
    }

    /**
     * Compares the given checksum with the one stored by storeSettingsIndexChecksum.
     */
    public boolean shouldUpdateSettingsIndex(final String newChecksum) {
        final Optional<String> existingChecksum = getSettingsIndexChecksum();
        Log.d(TAG, LAST_SETTINGSGZ_CHECKSUM_KEY + " new checksum: " + newChecksum);
        if (existingChecksum.isPresent()) {
            Log.d(TAG, LAST_SETTINGSGZ_CHECKSUM_KEY + " existing checksum was: " + existingChecksum.get());
        }

        // Returns true when nothing is stored or the values differ. With "a1" stored, a new "a1"
        // gives false, a new "b2" gives true, and a new null gives true.
        return !existingChecksum.isPresent() || !existingChecksum.get().equals(newChecksum);
    }

    public void storeSettingsIndexChecksum(final String checksum) {
        checkNotNull(wContext);
        checkArgument(wContext.get() != null, "Context has been gc'd from MLNSetting, cannot recover");
        Log.d(TAG, "Setting last settings.gz checksum to: " + checksum);
        final Context context = wContext.get();
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        // A null checksum removes the stored value, so the next shouldUpdateSettingsIndex call
        // returns true and forces a re-import.
        if (checksum != null)
            editor.putString(LAST_SETTINGSGZ_CHECKSUM_KEY, checksum);
        else
            editor.remove(LAST_SETTINGSGZ_CHECKSUM_KEY);
        // commit writes synchronously, so a shouldUpdateSettingsIndex call that follows already
        // sees the new checksum.
        editor.commit();
    }

    public boolean update(final File file) throws IOException {
        checkNotNull(wContext);
        checkArgument(wContext.get() != null, "Context has been gc'd from MLNSetting, cannot recover");
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(wContext.get());
        // The stream opened here is closed by the three-argument update once parsing and storing
        // finish.
        return update(new FileInputStream(file), prefs);
    }

    public boolean update(final InputStream stream) throws IOException {
        checkNotNull(wContext);
        checkArgument(wContext.get() != null, "Context has been gc'd from MLNSetting, cannot recover");
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(wContext.get());
        return update(stream, prefs);
    }

    //Reads the [k,v] pairs of the settings stream and stores the values in SharedPreferences
    public boolean update(final InputStream stream, final SharedPreferences prefs) throws IOException {
        checkNotNull(prefs);
        checkNotNull(stream);

        final SharedPreferences.Editor editor = prefs.edit();

        // The stopwatch only times the parse for the log line below.
        Stopwatch watch = new Stopwatch();
        watch.start();
        
        //Parse all settings to temp container
        final Map<String, String> appSettings = SettingsParser.parseApplicationSettings(stream);
        //Process each setting individually to store it with its expected type
        validateAndCommitSettings(editor, appSettings);


        stream.close();
        editor.commit();

        watch.stop();
        Log.d("PERFORM", "Settings.gz parse time: " + watch.elapsed(TimeUnit.MILLISECONDS));
        return true;
    }

    /**
     * Each entry is stored on its own. An exception for one entry is printed and skipped, so the
     * remaining settings are still written and this method never throws.
     */
    private void validateAndCommitSettings(final SharedPreferences.Editor editor, final Map<String, String> appSettings) {
        for (final Map.Entry<String, String> entry : appSettings.entrySet()) {
            try {
                enforceTypeAndCommit(editor, entry.getKey(), entry.getValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //Stores the value with the type its key expects, falling back to a string
    private void enforceTypeAndCommit(SharedPreferences.Editor editor, String key, String value) {
        // Each typed key is written with its SharedPreferences type, because reading a key with a
        // different getter, such as getInt on a stored string, throws ClassCastException. A new
        // typed key therefore needs a case here. Floats use INVALID_LAT_LNG as the parse fallback,
        // the long uses 0L and the ints use 0. For example, key DEFAULT_LATITUDE_FLOAT with value
        // "41.8" is stored as the float 41.8f. Keys not listed are stored as raw strings.
        switch (key) {
            case DEFAULT_LATITUDE_FLOAT:
            case DEFAULT_LONGITUDE_FLOAT:
                editor.putFloat(key, StringUtils.parseFloatFromSettingString(value, INVALID_LAT_LNG));
                break;
            case PUSH_REGISTER_MIN_DATE_SEC_LONG:
                editor.putLong(key, StringUtils.parseLongFromSettingString(value, 0L));
                break;
            case ARTICLE_STREAM_ADAGOGO_LIMIT_INT:
            case ARTICLE_STREAM_BACKFILL_LIMIT_INT:
            case BACKFILL_ROTATION_LENGTH_INT:
            case MLN_AD_ROTATION_LENGTH_INT:
                editor.putInt(key, StringUtils.parseIntFromSettingString(value,0));
                break;
            case HIDE_WEATHER_WIDGET_BOOL:
            case ENABLE_MLN_METRICS_BOOL:
            case HIDE_DOAPP_BRANDING_BOOL:
            case DFP_ONLY_ENABLED_BOOL:
                editor.putBoolean(key, StringUtils.testIntegerTruth(value));
                break;
            default:
                editor.putString(key, value);
                break;
        }
    }
}
