/*
 * Checks that a served setting value reaches the app's preferences on each launch. The test
 * launches once, edits the copied settings file on disk, launches again with the same harness and
 * server, and expects the preference to follow. Editing a copy keeps the change away from other
 * tests.
 */
package com.obdaro.android.mln.content;

import static org.junit.Assert.assertEquals;

import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;


import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(AppTestRunner.class)
public class ContentServiceTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void changedSettingFromServerReachesPreferences() throws Exception {
        File data = AppHarness.copyOfData(temp.newFolder());
        File settings = new File(data, "42/4000/android/settings.gz");
        AppHarness harness = AppHarness.withServer(data);
        try {
            harness.launch();
            // Setting 100002 starts as 10001 in the stub data.
            assertEquals("10001", harness.prefs().getString("100002", null));

            String json = FileUtils.readFileToString(settings, StandardCharsets.UTF_8);
            // Replaces every quoted "10001" in the file, not only the value of setting 100002.
            FileUtils.writeStringToFile(settings, json.replace("\"10001\"", "\"20002\""), StandardCharsets.UTF_8);
            harness.launch();

            assertEquals("20002", harness.prefs().getString("100002", null));
        } finally {
            // Stopped in finally so the server shuts down whether or not an assertion fails.
            harness.stop();
        }
    }
}
