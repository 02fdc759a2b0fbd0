/*
 * Gives the first item of the push feed, in a copied data set, a new title dated one minute ago.
 * The test then launches the app and expects that title among the front page's visible texts. The
 * harness is stopped in finally so a failed assertion still shuts the server down.
 */
package com.obdaro.android.mln.frontpage;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(AppTestRunner.class)
public class AlertControllerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void freshArticleOfThePushFeedShowsTheAlertBar() throws Exception {
        File data = AppHarness.copyOfData(temp.newFolder());
        File pushFeed = new File(data, "start/feeds/501.json");
        JsonObject feed = new JsonParser().parse(FileUtils.readFileToString(pushFeed, StandardCharsets.UTF_8)).getAsJsonObject();
        // Only items[0] is changed; the rest of the feed stays as served.
        JsonObject first = feed.getAsJsonArray("items").get(0).getAsJsonObject();
        first.addProperty("title", "Fresh alert");
        // A publish time of now minus 60000 ms, one minute ago, makes the item fresh.
        first.addProperty("pubDateEpochMs", System.currentTimeMillis() - 60000);
        FileUtils.writeStringToFile(pushFeed, feed.toString(), StandardCharsets.UTF_8);
        AppHarness harness = AppHarness.withServer(data);
        try {
            Activity front = harness.launch();

            List<String> texts = AppHarness.visibleTexts(front.getWindow().getDecorView());
            // The activity type and the text are checked in one assertion, with the text list as
            // the failure message.
            assertTrue(texts.toString(), front instanceof FrontPageActivity && texts.contains("Fresh alert"));
        } finally {
            harness.stop();
        }
    }
}
