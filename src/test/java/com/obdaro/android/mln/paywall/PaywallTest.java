/*
 * Serves settings that select a paywall service with no ad fill, launches the app, and expects it
 * to stop on the loading screen with the failed-paywall reason in its dialog. setUp creates the
 * harness, the test starts the settings server through ServedSettings, and tearDown stops both.
 */
package com.obdaro.android.mln.paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.ServedSettings;
import com.obdaro.android.mln.frontpage.LoadingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import stubserver.ContentServer;

/** The PressPlus paywall set by the settings keeps an unpaid reader out of the app. */
@RunWith(AppTestRunner.class)
public class PaywallTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    private AppHarness mApp;
    /**
     * Assigned inside the test by ServedSettings.serve and stopped in tearDown.
     */
    private ContentServer mSettingsServer;

    @Before
    public void setUp() throws Exception {
        mApp = AppHarness.withServer();
    }

    @After
    public void tearDown() {
        mApp.stop();
        mSettingsServer.stop();
    }

    @Test
    public void paywallStaysClosedToAnUnpaidReader() throws Exception {
        // Setting 100114 holds the paywall configuration as JSON: a service name and a data object
        // with cid, zone and api_key.
        mSettingsServer = ServedSettings.serve(mApp, mTemp.getRoot(), AdNetworkFillOption.NONE.getValue(),
                "100114", "{\"service\":\"PRESSPLUS\",\"data\":{\"cid\":\"7\",\"zone\":\"news\",\"api_key\":\"key-42\"}}");

        // The launch stays on LoadingActivity; the reader does not reach the front page.
        assertTrue(mApp.launch() instanceof LoadingActivity);
        Dialog dialog = mApp.frontDialog();
        TextView reason = dialog.findViewById(R.id.message_reason);
        // The reason text is compared with the failed_paywall string from the activity now in
        // front.
        assertEquals(mApp.frontActivity().getString(R.string.failed_paywall), reason.getText().toString());
    }
}
