/*
 * Walks from the front page's options menu to the settings fragment and finds the open-source
 * entry by its displayed title. It starts that entry's intent, then checks that OssInfoActivity is
 * in front and shows the notices text. The harness is stopped in finally, so a failed assertion
 * still shuts it down.
 */
package com.obdaro.android.mln.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(AppTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void frontPageSettingsLeadToTheOpenSourceNotices() throws Exception {
        AppHarness harness = AppHarness.withServer();
        try {
            Activity front = harness.launch();
            RoboMenuItem settingsItem = new RoboMenuItem();
            settingsItem.setTitle(front.getString(R.string.settings_menu));
            assertTrue(front.onOptionsItemSelected(settingsItem));
            harness.runUntilRest();

            // The settings screen is the fragment placed in the activity's content view.
            PreferenceFragment settings = (PreferenceFragment) front.getFragmentManager().findFragmentById(android.R.id.content);
            Preference notices = find(settings.getPreferenceScreen(), front.getString(R.string.pref_oss_title));
            assertNotNull("open-source entry", notices);
            front.startActivity(notices.getIntent()); // what a click on a preference with an intent does
            harness.runUntilRest();

            Activity shown = harness.frontActivity();
            assertEquals(OssInfoActivity.class, shown.getClass());
            // visibleTexts collects text from the whole decor view, so the notices string may sit
            // anywhere on screen.
            assertTrue(AppHarness.visibleTexts(shown.getWindow().getDecorView()).contains(shown.getString(R.string.oss_notices)));
        } finally {
            harness.stop();
        }
    }

    /**
     * Depth-first: each preference's title is compared before descending into it when it is a
     * group, so nested categories are searched too. Returns the first match, or null when nothing
     * matches.
     */
    private static Preference find(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            // String.valueOf turns a null title into "null" instead of throwing.
            if (title.contentEquals(String.valueOf(preference.getTitle()))) {
                return preference;
            }
            if (preference instanceof PreferenceGroup) {
                Preference found = find((PreferenceGroup) preference, title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
