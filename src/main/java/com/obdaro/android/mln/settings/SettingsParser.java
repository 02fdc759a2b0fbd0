/*
 * Turns a JSON stream into an immutable map of application settings: it reads the stream with the
 * shared Gson instance into SettingsData, then copies the map that SettingsData yields.
 */
package com.obdaro.android.mln.settings;

import com.obdaro.android.mln.content.data.SettingsData;
import com.obdaro.android.tools.data.DataUtils;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class SettingsParser {
    private static final String TAG = SettingsParser.class.getSimpleName();
    private static final String APP_TAG = "DoAppApp";
    private static final String SETTINGS_TAG = "DoAppAppSettingValue";
    private static final String SETTING_VALUE_TAG = "value";
    private static final String SETTING_ID_TAG = "do_app_app_setting_id";

    /**
     * The caller keeps the stream, which is not closed here. ImmutableMap.copyOf rejects null keys
     * or values, so such entries raise an exception instead of being returned.
     */
    public static Map<String, String> parseApplicationSettings(final InputStream is) throws IOException {
        final Gson gson = DataUtils.gson();
        final SettingsData settingsData = gson.fromJson(new InputStreamReader(is), SettingsData.class);
        return ImmutableMap.copyOf(settingsData.getSettingsAsMap());
    }

}
