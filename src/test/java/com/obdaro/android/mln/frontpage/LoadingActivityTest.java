/*
 * Covers the loading screen's outcomes. On the default stub data it ends on the front page with
 * the served tiles and weather, and with the open_menu setting it goes straight to a category.
 * With the settings file gone it stays with a failure dialog after retries, and with a newer
 * version served it holds on an update dialog until that is dismissed. Tests that need altered
 * data edit a copy in a temporary folder before creating the harness. Every test assigns harness,
 * so the single After method can stop it.
 */
package com.obdaro.android.mln.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.navigation.MlnUri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;


import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubserver.ContentServer;

@RunWith(AppTestRunner.class)
public class LoadingActivityTest {
    /**
     * Path of the settings file both in the data folder and in the server's request log.
     */
    private static final String SETTINGS_PATH = "/42/4000/android/settings.gz";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private AppHarness harness;

    @After
    public void stopHarness() {
        harness.stop();
    }

    @Test
    public void startEndsOnFrontPageWithServedCategoriesAndWeather() throws Exception {
        harness = AppHarness.withServer();

        Activity front = harness.launch();

        assertTrue(String.valueOf(front), front instanceof FrontPageActivity);
        assertEquals("Test News", front.getActionBar().getTitle());
        List<String> texts = AppHarness.visibleTexts(front.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("News", "Sports", "Entertainment")));
        assertFalse("push category is not a tile: " + texts, texts.contains("Alerts"));
        // The weather request is found by the path of the URL in setting 100118 and by the postal
        // code of setting 100002 in its query.
        URI weatherUrl = URI.create(harness.prefs().getString("100118", null));
        assertTrue(requested(weatherUrl.getPath(), "zip=" + harness.prefs().getString("100002", null)));
        // Reads the weather file the server answers with from the original data folder, at that
        // same path, and expects its location.full text on screen.
        JsonObject weather = new JsonParser().parse(FileUtils.readFileToString(
                new File(AppHarness.DATA_DIR, weatherUrl.getPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        String place = weather.getAsJsonObject("request").getAsJsonObject("location").get("full").getAsString();
        assertTrue("weather of the default postal code: " + texts, texts.contains(place));
    }

    @Test
    public void settingsNamingRootCategoryOpenThatCategory() throws Exception {
        File data = AppHarness.copyOfData(temp.newFolder());
        File settings = new File(data, SETTINGS_PATH);
        String json = FileUtils.readFileToString(settings, StandardCharsets.UTF_8);
        // Puts a 100138 entry with value 20 at the head of the setting list by plain string
        // replacement. This only works when the file contains the "DoAppAppSettingValue": [ text
        // exactly; otherwise the file is written back unchanged.
        FileUtils.writeStringToFile(settings, json.replace("\"DoAppAppSettingValue\": [",
                "\"DoAppAppSettingValue\": [{\"do_app_app_setting_id\": \"100138\", \"value\": \"20\"},"),
                StandardCharsets.UTF_8);
        harness = AppHarness.withServer(data);

        Activity front = harness.launch();

        assertTrue(String.valueOf(front), front instanceof ViewCategoryActivity);
        // The category activity's intent carries the target MlnUri, whose category must be 20.
        MlnUri target = (MlnUri) front.getIntent().getSerializableExtra(ViewCategoryActivity.EXTRA_TARGET_URI);
        assertEquals("20", target.getCategoryId().get());
    }

    @Test
    public void failedSettingsRequestEndsInFailureDialogAfterRetries() throws Exception {
        File data = AppHarness.copyOfData(temp.newFolder());
        // With the file deleted the server has no settings to send; assertTrue confirms that the
        // delete succeeded.
        assertTrue(new File(data, SETTINGS_PATH).delete());
        harness = AppHarness.withServer(data);

        Activity front = harness.launch();

        assertTrue(String.valueOf(front), front instanceof LoadingActivity);
        Dialog dialog = harness.frontDialog();
        assertNotNull("failure dialog", dialog);
        List<String> texts = AppHarness.visibleTexts(dialog.getWindow().getDecorView());
        // The dialog text is the no_network_reason string formatted with no_settings as its
        // argument.
        assertTrue(texts.toString(), texts.contains(front.getString(R.string.no_network_reason,
                front.getString(R.string.no_settings))));
        int settingsRequests = 0;
        for (ContentServer.Request request : harness.server().requests()) {
            settingsRequests += request.path.equals(SETTINGS_PATH) ? 1 : 0;
        }
        // Every request to the settings path is counted, so one retry too many or too few changes
        // the total.
        assertEquals("first request and three retries", 4, settingsRequests);
    }

    @Test
    public void availableUpdateHoldsTheStartUntilIgnored() throws Exception {
        File data = AppHarness.copyOfData(temp.newFolder());
        File update = new File(data, "start/update.json");
        // Raising the served version from 4.0.0 to 9.9.9 makes an update available at start.
        FileUtils.writeStringToFile(update, FileUtils.readFileToString(update, StandardCharsets.UTF_8)
                .replace("\"4.0.0\"", "\"9.9.9\""), StandardCharsets.UTF_8);
        harness = AppHarness.withServer(data);

        Activity front = harness.launch();

        assertTrue(String.valueOf(front), front instanceof LoadingActivity);
        AlertDialog dialog = (AlertDialog) harness.frontDialog();
        assertTrue(AppHarness.visibleTexts(dialog.getWindow().getDecorView())
                .contains(front.getString(R.string.update_message)));
        // The negative button ignores the update, and the start then continues to the front page.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        harness.runUntilRest();
        assertTrue(String.valueOf(harness.frontActivity()), harness.frontActivity() instanceof FrontPageActivity);
    }

    private boolean requested(String path, String query) {
        for (ContentServer.Request request : harness.server().requests()) {
            // query can be null for a request without one, so it is checked before contains.
            if (request.path.equals(path) && request.query != null && request.query.contains(query)) {
                return true;
            }
        }
        return false;
    }
}
