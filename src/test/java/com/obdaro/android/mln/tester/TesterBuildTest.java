/*
 * Runs the app under TesterBuildTestRunner, where launch opens the tester login. The test signs
 * in, reads the app list and clicks the entry with id 42. It then checks which settings file was
 * requested and which app id was remembered. The harness is stopped in finally.
 */
package com.obdaro.android.mln.tester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import stubserver.ContentServer;

/** The tester build (app_id 1042): sign in, pick an app, and the app starts as that app. */
@RunWith(TesterBuildTestRunner.class)
public class TesterBuildTest {

    @Test
    public void knownUserSeesTheAppListAndThePickedAppStartsWithItsId() throws Exception {
        final AppHarness harness = AppHarness.withServer();
        try {
            final Activity login = harness.launch();
            assertTrue(String.valueOf(login), login instanceof TesterLoginActivity);
            ((EditText) login.findViewById(R.id.username)).setText("tester");
            ((EditText) login.findViewById(R.id.password)).setText("secret");
            // After submit, running to rest lets the login's result carry the app on to the
            // selection screen.
            login.findViewById(R.id.submit).performClick();
            harness.runUntilRest();

            final Activity selection = harness.frontActivity();
            assertTrue(String.valueOf(selection), selection instanceof TesterAppSelectionActivity);
            final ListView list = (ListView) selection.findViewById(R.id.app_list);
            final ListAdapter apps = list.getAdapter();
            final List<String> names = new ArrayList<String>();
            // Stays -1 unless some row has id 42.
            int picked = -1;
            for (int i = 0; i < apps.getCount(); i++) {
                final AppInfo app = (AppInfo) apps.getItem(i);
                names.add(app.getName());
                if ("42".equals(app.getId())) {
                    picked = i;
                }
            }
            // Names in adapter order; the list must hold exactly these two apps.
            assertEquals("[Test News, Valley Herald]", names.toString());
            // Passing the row's own view, position and id is what a tap on that row delivers to
            // the list's click listener.
            list.performItemClick(apps.getView(picked, null, list), picked, apps.getItemId(picked));
            harness.runUntilRest();

            final List<String> paths = new ArrayList<String>();
            for (ContentServer.Request request : harness.server().requests()) {
                paths.add(request.path);
            }
            assertTrue(paths.toString(), paths.contains("/42/4000/android/settings.gz"));
            // Settings must be fetched for the picked app's id, not the tester build's own id.
            assertTrue(paths.toString(), !paths.contains("/1042/4000/android/settings.gz"));
            assertEquals("42", harness.prefs().getString(TesterAppSelectionActivity.LAST_USED_APP_ID_KEY, null));
        } finally {
            harness.stop();
        }
    }
}
