/*
 * Sends a GCM receive broadcast into the launched app and inspects the notification posted under
 * PushIntentService.NOTIFICATION_ID. Each test passes receive a message JSON carrying the title
 * and an attributes JSON that may carry a url. receive stores the notification's text in
 * mShownText and returns the intent behind its content PendingIntent. The tests then check that
 * intent's LoadingActivity target, the push flag and the MlnUri extra.
 */
package com.obdaro.android.mln.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.content.navigation.MlnUri;
import com.obdaro.android.mln.frontpage.LoadingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * A GCM message reaching the app: PushReceiver hands it to PushIntentService, which shows a notification
 * opening the pushed article through LoadingActivity.
 */
@RunWith(AppTestRunner.class)
public class PushIntentServiceTest {
    /**
     * The broadcast is sent through this application, and the notification manager is read from
     * it.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private AppHarness mHarness;
    /**
     * Written by receive as a side result, so it holds the text of the most recent call's
     * notification only.
     */
    private String mShownText;

    @Before
    public void setUp() throws Exception {
        mHarness = AppHarness.withServer();
        mHarness.launch();
    }

    @After
    public void tearDown() {
        mHarness.stop();
    }

    @Test
    public void aReceivedMessageShowsANotificationOpeningTheArticleThroughLoadingActivity() throws Exception {
        // The url comes from the attributes JSON, not the message, and becomes the MlnUri extra;
        // its last segment, 501-1, is what getArticleGuid yields below.
        Intent opens = receive("{\"title\": \"Schools close for the storm\"}",
                "{\"sound\": \"default\", \"url\": \"mln://local/nav/50/501/501-1\"}");

        assertEquals("Schools close for the storm", mShownText);
        assertEquals(LoadingActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra(PushIntentService.PUSH_EXTRA_KEY, false));
        MlnUri uri = (MlnUri) opens.getSerializableExtra(PushIntentService.MLN_OPEN_URI_KEY);
        assertEquals("501-1", uri.getArticleGuid().get());
        // Compared as strings against a fresh parse of the same url, so the serialized extra must
        // round-trip to an equal rendering.
        assertEquals(MlnUri.parse("mln://local/nav/50/501/501-1").get().toString(), uri.toString());
        assertEquals("Schools close for the storm", opens.getStringExtra(PushIntentService.MLN_PUSH_TITLE_KEY));
    }

    @Test
    public void aMessageWithoutAUrlStillNotifiesOpeningTheApp() throws Exception {
        Intent opens = receive("{\"title\": \"Storm warning until 9 PM\"}", "{\"sound\": \"default\"}");

        assertEquals("Storm warning until 9 PM", mShownText);
        assertEquals(LoadingActivity.class.getName(), opens.getComponent().getClassName());
        // hasExtra rather than a null read, so the key must be absent, not stored with a null
        // value.
        assertFalse(opens.hasExtra(PushIntentService.MLN_OPEN_URI_KEY));
    }

    /** Sends GCM's broadcast and returns the intent the shown notification opens. */
    private Intent receive(String message, String attributes) throws Exception {
        // The action and the package category are the pair a GCM receiver listens for; message and
        // attrs carry the two JSON strings.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(mApp.getPackageName())
                .putExtra("message", message)
                .putExtra("attrs", attributes);
        mApp.sendBroadcast(gcm);
        mHarness.runUntilRest();

        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(PushIntentService.NOTIFICATION_ID);
        assertNotNull("notification", shown);
        mShownText = String.valueOf(shadowOf(shown).getContentText());
        // The content intent is a PendingIntent; its shadow exposes the Intent it was built from,
        // which is what a tap would start.
        return shadowOf(shown.contentIntent).getSavedIntent();
    }
}
