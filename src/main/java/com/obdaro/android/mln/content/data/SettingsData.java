/*
 * Serves as the Gson target for the app settings JSON: an app header plus a list of setting id and
 * value pairs, which getSettingsAsMap flattens into one immutable string map. The nested AppData
 * adds header fields on top of the base AppData, whose fields Gson also fills.
 */
package com.obdaro.android.mln.content.data;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class SettingsData {
    @SerializedName("DoAppApp")
    private AppData appData;

    @SerializedName("DoAppAppSettingValue")
    private List<AppSetting> appSettings;


    public AppData getAppData() {
        return appData;
    }


    public List<AppSetting> getAppSettings() {
        return appSettings;
    }

    /**
     * Puts the seven header fields under fixed keys, then each setting under its id. Null values
     * become "", and settings with a null or empty id are skipped. Both appData and appSettings
     * must be non-null. ImmutableMap.Builder.build throws IllegalArgumentException on duplicate
     * keys, so a repeated setting id, or one equal to a header key such as "id", makes this call
     * fail.
     */
    public Map<String, String> getSettingsAsMap() {

        final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

        builder.put("id", Strings.nullToEmpty(appData.getId()));
        builder.put("name", Strings.nullToEmpty(appData.getName()));
        builder.put("linkid", Strings.nullToEmpty(appData.getLinkId()));
        builder.put("ad_option_id", Strings.nullToEmpty(appData.getAdOptionId()));
        builder.put("do_app_app_type_id", Strings.nullToEmpty(appData.getAppTypeId()));
        builder.put("modified", Strings.nullToEmpty(appData.getModified()));
        builder.put("generated", Strings.nullToEmpty(appData.getGenerated()));

        for (AppSetting setting : appSettings) {
            if (!Strings.isNullOrEmpty(setting.getId())) {
                builder.put(setting.getId(), Strings.nullToEmpty(setting.getValue()));
            }
        }

        return builder.build();
    }

    public static class AppSetting {
        private String do_app_app_setting_id;
        private String do_app_app_setting_name;


        public String getSettingId() {
            return do_app_app_setting_id;
        }


        public String getSettingName() {
            return do_app_app_setting_name;
        }

        private String value;


        public String getValue() {
            return value;
        }


        /**
         * Returns the same value as getSettingId; getSettingsAsMap keys each setting by it.
         */
        public String getId() {
            return do_app_app_setting_id;
        }
    }

    public static class AppData extends com.obdaro.android.mln.content.data.AppData {
        private String ad_option_id;
        private String do_app_app_type_id;
        private String generated;


        public String getAdOptionId() {
            return ad_option_id;
        }


        public String getAppTypeId() {
            return do_app_app_type_id;
        }

        public String getGenerated() {
            return generated;
        }

    }
}
