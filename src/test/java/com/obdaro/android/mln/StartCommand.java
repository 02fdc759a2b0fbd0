package com.obdaro.android.mln;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.ContentServer;

/**
 * The README's start command (not a test; run it by name): opens the app as from the launcher against the
 * content server stand-in (or none, with -Dstart.server=down) and prints the screen in front.
 */
@RunWith(AppTestRunner.class)
public class StartCommand {

    @Test
    public void start() throws Exception {
        // Any value but "down", including none, starts the server.
        AppHarness harness = "down".equals(System.getProperty("start.server"))
                ? AppHarness.withServerDown() : AppHarness.withServer();
        Activity front = harness.launch();
        Dialog dialog = harness.frontDialog();
        StringBuilder out = new StringBuilder("\n=== Screen in front: ");
        if (front != null) {
            // Prefers the action bar's title and falls back to the activity's title when there is
            // no action bar.
            CharSequence title = front.getActionBar() != null ? front.getActionBar().getTitle() : front.getTitle();
            out.append(front.getClass().getSimpleName()).append(" \"").append(title).append("\"\n");
            for (String text : AppHarness.visibleTexts(front.getWindow().getDecorView())) {
                out.append("  ").append(text).append('\n');
            }
        }
        if (dialog != null) {
            out.append("=== Dialog:\n");
            for (String text : AppHarness.visibleTexts(dialog.getWindow().getDecorView())) {
                out.append("  ").append(text).append('\n');
            }
        }
        // server() may be null, so requests are listed only when there is one.
        if (harness.server() != null) {
            out.append("=== Requests the content server got:\n");
            for (ContentServer.Request request : harness.server().requests()) {
                out.append("  ").append(request).append('\n');
            }
        }
        System.out.println(out);
        harness.stop();
    }
}
