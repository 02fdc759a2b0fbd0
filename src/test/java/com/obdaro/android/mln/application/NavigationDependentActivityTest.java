/*
 * Checks that the app's tenth open shows the review request dialog once the push question has
 * already been answered. Before launch, the preferences mark push as opted out and set the open
 * count to 9, so the launch under test is the tenth. The test then checks the dialog's message and
 * the stored flag that records the request.
 */
package com.obdaro.android.mln.application;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.push.PushUtils;
import com.obdaro.android.mln.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class NavigationDependentActivityTest {

    @Test
    public void tenthOpenAsksForAReviewOnceThePushQuestionIsSettled() throws Exception {
        AppHarness harness = AppHarness.withServer();
        try {
            harness.prefs().edit()
                    .putInt(AppSettings.USER_PUSH_OPTED_IN, PushUtils.OPTED_OUT)
                    .putInt(MobileLocalNews.APP_OPEN_COUNT, 9)
                    .commit();

            Activity front = harness.launch();

            Dialog dialog = harness.frontDialog();
            assertNotNull("review dialog", dialog);
            assertTrue(AppHarness.visibleTexts(dialog.getWindow().getDecorView())
                    .contains(front.getString(R.string.rate_app_message)));
            // Besides showing the dialog, the app must have set the preference recording that a
            // review was requested.
            assertTrue(harness.prefs().getBoolean(AppSettings.REQUESTED_APP_REVIEW, false));
        } finally {
            // Stopping in finally keeps the harness from outliving a failed assertion, as this
            // class has no @After.
            harness.stop();
        }
    }
}
