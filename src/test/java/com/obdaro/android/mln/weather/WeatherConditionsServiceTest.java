/*
 * Runs the app against a stub server built on a per-test data folder and checks the weather
 * feature through what the server received and what the widget shows. Tests launch the front page
 * and reach the settings fragment through its options menu. They change preferences by calling
 * each one's change listener and then storing the value. They run the harness to rest before
 * reading the last request for the conditions path. The first test instead rewrites the served
 * JSON on disk and posts a units event on the services bus to make the app fetch again.
 */
package com.obdaro.android.mln.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.settings.SettingsFragment;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.ContentServer;

/**
 * The weather job: the app asks the weather URL (setting 100118) for the conditions and the front page's
 * widget shows them; the settings change the units and override the location.
 */
@RunWith(AppTestRunner.class)
public class WeatherConditionsServiceTest {
    /**
     * Matched exactly against each recorded request path, and also used as the file path under the
     * data folder.
     */
    private static final String CONDITIONS = "/weather/conditions.json";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private File mData;
    private AppHarness mHarness;

    @Before
    public void setUp() throws Exception {
        // A fresh TemporaryFolder per test means the file rewritten by the first test never leaks
        // into another test.
        mData = AppHarness.copyOfData(mFolder.newFolder("data"));
        mHarness = AppHarness.withServer(mData);
    }

    @After
    public void tearDown() {
        mHarness.stop();
    }

    @Test
    public void frontPageWidgetShowsTheServedConditionsAndDropsDailyRowsTheServerNoLongerSends() throws Exception {
        Activity front = mHarness.launch();
        WeatherWidget widget = findWidget(front.getWindow().getDecorView());
        assertNotNull("front page weather widget", widget);
        assertEquals("38°", text(widget, R.id.currentHigh));
        assertEquals(Arrays.asList("THU", "FRI", "SAT", "SUN", "MON"), texts(widget, R.id.dayOfWeek));

        File conditions = new File(mData, CONDITIONS);
        String json = FileUtils.readFileToString(conditions, StandardCharsets.UTF_8);
        // Changes the served temperature from 38 to 35. With (?s) so .*? can span lines, it then
        // empties daily_forecasts up to the first newline, space and "]," that follows. The
        // replace therefore depends on the file's exact formatting.
        json = json.replace("\"temp\": \"38\"", "\"temp\": \"35\"")
                .replaceAll("(?s)\"daily_forecasts\": \\[.*?\\n \\],", "\"daily_forecasts\": [],");
        FileUtils.writeStringToFile(conditions, json, StandardCharsets.UTF_8);
        // The event makes the app fetch again. After running to rest, the same widget instance
        // must show 35° and no day rows at all.
        services().post(ChangeWeatherUnitsEvent.builder().units(WeatherUnit.METRIC).build());
        mHarness.runUntilRest();

        assertEquals("35°", text(widget, R.id.currentHigh));
        assertEquals(Collections.<String>emptyList(), texts(widget, R.id.dayOfWeek));
    }

    @Test
    public void changingTheUnitsInSettingsAsksAgainWithTheNewUnits() throws Exception {
        SettingsFragment settings = openSettings(mHarness.launch());
        // Before any change the request carries no units parameter, so getQueryParameter gives
        // null.
        assertEquals(null, lastWeatherRequest().getQueryParameter("units"));

        ListPreference units = (ListPreference) settings.findPreference(WeatherConditionsService.SETTING_WEATHER_UNITS);
        // The stored value "metric" must then appear verbatim as the units query parameter.
        change(units, "metric");
        mHarness.runUntilRest();

        assertEquals("metric", lastWeatherRequest().getQueryParameter("units"));
    }

    @Test
    public void anOverridePostalCodeIsTheOneSent() throws Exception {
        SettingsFragment settings = openSettings(mHarness.launch());

        overridePostalCode(settings, "62704");

        assertEquals("62704", lastWeatherRequest().getQueryParameter("pc"));
    }

    @Test
    public void anEmptyOverridePostalCodeGoesBackToTheDeviceLocation() throws Exception {
        // Set before launch so the device fix is available when the override is later cleared.
        AppHarness.setDeviceLocation(41.88, -87.63);
        SettingsFragment settings = openSettings(mHarness.launch());
        overridePostalCode(settings, "62704");

        EditTextPreference postalCode = (EditTextPreference) settings.findPreference(WeatherConditionsService.SETTING_OVERRIDE_PC);
        change(postalCode, "");
        mHarness.runUntilRest();

        Uri sent = lastWeatherRequest();
        assertEquals("41.88", sent.getQueryParameter("lat"));
        assertEquals("-87.63", sent.getQueryParameter("lon"));
        // With the override emptied, lat and lon come from the device fix set above. The pc
        // template placeholder is sent unreplaced.
        assertEquals("_POSTAL_CODE_", sent.getQueryParameter("pc"));
    }

    /** The reader turns the device location off and enters a postal code. */
    private void overridePostalCode(SettingsFragment settings, String postalCode) throws Exception {
        // A click flips the checkbox, so this relies on device location starting checked; calling
        // the helper twice would turn it back on.
        CheckBoxPreference useDeviceLocation = (CheckBoxPreference) settings.findPreference(WeatherConditionsService.USE_DEVICE_LOCATION);
        useDeviceLocation.performClick(settings.getPreferenceScreen());
        mHarness.runUntilRest();
        EditTextPreference override = (EditTextPreference) settings.findPreference(WeatherConditionsService.SETTING_OVERRIDE_PC);
        change(override, postalCode);
        mHarness.runUntilRest();
    }

    /**
     * Mirrors the framework's order: the listener decides first, and the value is stored only when
     * it returns true. The cast means only String values work. A preference without a listener
     * throws NullPointerException here.
     */
    private static void change(Preference preference, Object value) {
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            preference.getSharedPreferences().edit().putString(preference.getKey(), (String) value).commit();
        }
    }

    /**
     * The fake menu item carries only a title, so the activity must recognize the settings item by
     * that text. After running to rest, the settings fragment is expected to fill
     * android.R.id.content.
     */
    private SettingsFragment openSettings(Activity front) throws Exception {
        RoboMenuItem item = new RoboMenuItem();
        item.setTitle(front.getString(R.string.settings_menu));
        front.onOptionsItemSelected(item);
        mHarness.runUntilRest();
        return (SettingsFragment) front.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private com.squareup.otto.Bus services() {
        return ((MobileLocalNews) RuntimeEnvironment.getApplication()).getServicesBus();
    }

    /**
     * Scans the whole request log and keeps the last conditions request. It rebuilds that request
     * as a full Uri so query parameters can be read, and fails the test if none was made.
     */
    private Uri lastWeatherRequest() {
        Uri last = null;
        for (ContentServer.Request request : mHarness.server().requests()) {
            if (CONDITIONS.equals(request.path)) {
                last = Uri.parse(mHarness.server().base() + request.path + "?" + request.query);
            }
        }
        assertNotNull("a weather request", last);
        return last;
    }

    /**
     * Depth-first search that returns the first WeatherWidget in child order, or null.
     */
    private static WeatherWidget findWidget(View view) {
        if (view instanceof WeatherWidget) {
            return (WeatherWidget) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WeatherWidget found = findWidget(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Gives only the first match, or null when no view has the id.
     */
    private static String text(View root, int id) {
        List<String> found = texts(root, id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The texts of the views with the id under the root, in layout order. */
    private static List<String> texts(View root, int id) {
        List<String> found = new ArrayList<>();
        // A matching view that is not a TextView throws ClassCastException. Children are still
        // searched after a match, so nested matches are collected too.
        if (root.getId() == id) {
            found.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }
}
