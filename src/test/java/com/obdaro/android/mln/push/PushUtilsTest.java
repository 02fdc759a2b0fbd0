/*
 * Exercises push opt-in and opt-out after opening the settings screen from the front page's menu.
 * It calls the notification checkbox's change listener directly, as a click would. Each test then
 * reads up to three places: the requests the test server recorded, the token and opt-in status
 * kept in the app's preferences, and the latest toast. The failure case removes the active
 * network, so registration never reaches the server.
 */
package com.obdaro.android.mln.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;

import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.settings.AppSettings;
import com.obdaro.android.mln.settings.SettingsFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.ContentServer;

/**
 * Push registration from the settings' notification checkbox: GCM hands out a token, the app posts it to
 * its push server (setting 100130) and keeps it; opting out deletes it there.
 */
@RunWith(AppTestRunner.class)
public class PushUtilsTest {
    private AppHarness mHarness;
    private CheckBoxPreference mCheckbox;

    @Before
    public void setUp() throws Exception {
        mHarness = AppHarness.withServer();
        Activity front = mHarness.launch();
        RoboMenuItem item = new RoboMenuItem();
        item.setTitle(front.getString(R.string.settings_menu));
        front.onOptionsItemSelected(item);
        mHarness.runUntilRest();
        // The settings screen is the fragment placed in the activity's content view, so it is
        // looked up by android.R.id.content.
        SettingsFragment settings = (SettingsFragment) front.getFragmentManager().findFragmentById(android.R.id.content);
        mCheckbox = (CheckBoxPreference) settings.findPreference("pref_key_notification_checkbox");
    }

    @After
    public void tearDown() {
        mHarness.stop();
    }

    @Test
    public void optingInRegistersAndPostsTheTokenToThePushServer() throws Exception {
        // Calling the listener directly skips the checkbox's own checked state; only the
        // listener's handling of the new value is under test.
        mCheckbox.getOnPreferenceChangeListener().onPreferenceChange(mCheckbox, true);
        mHarness.runUntilRest();

        List<ContentServer.Request> posted = requests("POST", "/push/android/register");
        assertEquals(1, posted.size());
        // The body is decoded as UTF-8 JSON, and its token must equal the stored one, which ties
        // the post to the kept registration.
        JSONObject body = new JSONObject(new String(posted.get(0).body, StandardCharsets.UTF_8));
        String token = mHarness.prefs().getString(AppSettings.GCM_PUSH_REG_ID, null);
        // The token's exact value is not fixed here, only that a non-empty one was stored and then
        // posted.
        assertTrue(token.length() > 0);
        assertEquals(token, body.getString("token"));
        assertEquals("MLN-42", body.getString("app_key"));
        assertEquals(PushUtils.OPTED_IN, PushUtils.getOptInStatus(mHarness.prefs()));
        assertEquals("Push Notifications Enabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedRegistrationLeavesTheReaderNotOptedIn() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the assertions expect no POST at all and no stored token.
        // They also expect the status left at NOT_YET_ASKED, not OPTED_OUT.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        mCheckbox.getOnPreferenceChangeListener().onPreferenceChange(mCheckbox, true);
        mHarness.runUntilRest();

        assertTrue(requests("POST", "/push/android/register").isEmpty());
        assertNull(mHarness.prefs().getString(AppSettings.GCM_PUSH_REG_ID, null));
        assertEquals(PushUtils.NOT_YET_ASKED, PushUtils.getOptInStatus(mHarness.prefs()));
        assertEquals("Unable To register", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optingOutDeletesTheRegistrationOnThePushServer() throws Exception {
        // Opting in first yields a stored token; the unregister path embeds it, so opt-out has to
        // read the token before it leaves preferences.
        mCheckbox.getOnPreferenceChangeListener().onPreferenceChange(mCheckbox, true);
        mHarness.runUntilRest();
        String token = mHarness.prefs().getString(AppSettings.GCM_PUSH_REG_ID, null);

        mCheckbox.getOnPreferenceChangeListener().onPreferenceChange(mCheckbox, false);
        mHarness.runUntilRest();

        assertEquals(1, requests("DELETE", "/push/android/unregister/MLN-42/" + token).size());
        // contains rather than a null read, so the key must be removed outright, not overwritten
        // with an empty value.
        assertFalse(mHarness.prefs().contains(AppSettings.GCM_PUSH_REG_ID));
        assertEquals(PushUtils.OPTED_OUT, PushUtils.getOptInStatus(mHarness.prefs()));
    }

    /**
     * Keeps every recorded request whose method and path match exactly. The query is held apart in
     * request.query, so path is compared without it.
     */
    private List<ContentServer.Request> requests(String method, String path) {
        List<ContentServer.Request> found = new ArrayList<>();
        for (ContentServer.Request request : mHarness.server().requests()) {
            if (method.equals(request.method) && path.equals(request.path)) {
                found.add(request);
            }
        }
        return found;
    }
}
