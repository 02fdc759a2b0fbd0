/*
 * Sets the settings-source override through the tester's advanced settings screen, then starts the
 * app. It checks that the settings file for app 42 is requested from the test server. The
 * selection activity is built directly with a one-app list parsed from JSON. The two preferences
 * are changed through their setters so they persist as the screen would store them.
 */
package com.obdaro.android.mln.tester;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.ContentServer;

@RunWith(AppTestRunner.class)
public class AdvancedSettingsFragmentTest {

    @Test
    public void settingsSourceSetInAdvancedSettingsIsWhereTheNextSettingsRequestGoes() throws Exception {
        final AppHarness harness = AppHarness.withServer();
        try {
            // only the advanced settings screen sets the override here
            harness.prefs().edit()
                    .remove(AdvancedSettingsFragment.PREFS_TESTER_SHOULD_OVERRIDE_SETTING_SOURCE)
                    .remove(AdvancedSettingsFragment.PREFS_TESTER_SETTINGS_OVERRIDE)
                    .commit();
            // The list is copied into an ArrayList so it can travel in the intent as a
            // serializable extra.
            final ArrayList<AppInfo> apps = new ArrayList<AppInfo>(AppInfo.parseList(new ByteArrayInputStream(
                    "[{\"MlnApp\":{\"id\":\"42\",\"name\":\"Test News\"}}]".getBytes("UTF-8"))));
            final Intent intent = new Intent(RuntimeEnvironment.getApplication(), TesterAppSelectionActivity.class)
                    .putExtra(TesterAppSelectionActivity.EXTRA_APP_LIST, apps);
            final TesterAppSelectionActivity selection =
                    Robolectric.buildActivity(TesterAppSelectionActivity.class, intent).setup().get();
            selection.findViewById(R.id.advanced_settings).performClick();
            // Commits the transaction the click queued, so the fragment can be found immediately
            // afterwards.
            selection.getFragmentManager().executePendingTransactions();
            final AdvancedSettingsFragment settings =
                    (AdvancedSettingsFragment) selection.getFragmentManager().findFragmentById(R.id.tester_content);

            ((CheckBoxPreference) settings.findPreference(
                    AdvancedSettingsFragment.PREFS_TESTER_SHOULD_OVERRIDE_SETTING_SOURCE)).setChecked(true);
            ((EditTextPreference) settings.findPreference(AdvancedSettingsFragment.PREFS_TESTER_SETTINGS_OVERRIDE))
                    .setText(harness.server().base().substring("http://".length()));
            harness.launch();

            final List<String> paths = new ArrayList<String>();
            for (ContentServer.Request request : harness.server().requests()) {
                paths.add(request.path);
            }
            // The path begins with id 42 from the parsed list, showing the override sent the
            // settings request to the test server.
            assertTrue(paths.toString(), paths.contains("/42/4000/android/settings.gz"));
        } finally {
            harness.stop();
        }
    }
}
