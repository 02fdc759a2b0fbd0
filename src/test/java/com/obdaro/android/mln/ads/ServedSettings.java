package com.obdaro.android.mln.ads;

import com.obdaro.android.mln.AppHarness;

import com.google.gson.Gson;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;

import stubserver.ContentServer;

/**
 * Serves the app's settings file from a server of its own, with the ad option (and any extra
 * settings) a test needs; every URL in it still points at the harness's content server.
 */
public class ServedSettings {
    private static final String PATH = "42/4000/android/settings.gz";

    public static ContentServer serve(AppHarness app, File dir, String adOption, String... extraSettings)
            throws Exception {
        // {{BASE}} becomes the harness server's base URL, so every URL in the settings reaches it.
        String settings = FileUtils.readFileToString(new File(AppHarness.DATA_DIR, PATH), StandardCharsets.UTF_8)
                .replace("{{BASE}}", app.server().base())
                .replaceFirst("\"ad_option_id\"\\s*:\\s*\"\\d+\"", "\"ad_option_id\": \"" + adOption + "\"");
        // Takes id and value pairs. An unpaired last element is ignored.
        for (int i = 0; i + 1 < extraSettings.length; i += 2) {
            // Each pair is put at the head of the array, so later pairs end up before earlier
            // ones. For example, ("5", "x") adds {"do_app_app_setting_id": "5", "value": "x"}.
            // Gson escapes the value as a JSON string. quoteReplacement keeps '$' and '\' literal.
            settings = settings.replaceFirst("\"DoAppAppSettingValue\"\\s*:\\s*\\[", Matcher.quoteReplacement(
                    "\"DoAppAppSettingValue\": [{\"do_app_app_setting_id\": \"" + extraSettings[i]
                            + "\", \"value\": " + new Gson().toJson(extraSettings[i + 1]) + "},"));
        }
        FileUtils.writeStringToFile(new File(dir, PATH), settings, StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port.
        ContentServer server = ContentServer.start(dir, 0);
        // The override takes host and port without the scheme. commit() writes it at once, before
        // the app starts.
        app.prefs().edit().putString("AdvancedSettingsFragment.OVERRIDE_SETTINGS_SOURCE",
                server.base().substring("http://".length())).commit();
        return server;
    }
}
