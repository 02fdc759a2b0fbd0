/*
 * Checks that a click on a served ad's banner opens LauncherActivity with call-to-action tabs, and
 * that each tab's button starts the expected intent or server request. setUp serves settings with
 * the ADAGOGO_ONLY option before any launch. The one test closes the app-open ad, hands the
 * banner's web view client a URL as a tapped link would, and then walks the tabs in turn. Tab
 * activities are built by open with the launcher as parent. clickTab reads the next activity start
 * the application's shadow recorded, and clicks counts the click metrics the server received.
 */
package com.obdaro.android.mln.ads.adagogo.cta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabHost;

import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.AdagogoAdsTest;
import com.obdaro.android.mln.ads.ServedSettings;
import com.obdaro.android.mln.ads.adagogo.LauncherActivity;
import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;
import com.obdaro.android.mediation.views.MediatedBannerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ContentServer;

/** A click on a served Adagogo ad opens its call-to-action tabs, and each tab does what it says. */
@RunWith(AppTestRunner.class)
public class CallToActionTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    private AppHarness mApp;
    private ContentServer mSettingsServer;
    /**
     * Its shadow queues every activity start, and clickTab takes the next one from that queue. A
     * click that starts nothing, or two starts from one click, would shift the queue for every
     * later tab.
     */
    private final Application mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        mApp = AppHarness.withServer();
        mSettingsServer = ServedSettings.serve(mApp, mTemp.getRoot(), AdNetworkFillOption.ADAGOGO_ONLY.getValue());
    }

    @After
    public void tearDown() {
        mApp.stop();
        mSettingsServer.stop();
    }

    @Test
    public void eachCallToActionOfAClickedAdLaunchesWhatItSays() throws Exception {
        mApp.launch().findViewById(R.id.close).performClick();
        mApp.runUntilRest();
        View banner = AppHarness.find(mApp.frontActivity().getWindow().getDecorView(), MediatedBannerView.class);
        WebView adView = AppHarness.find(banner, AdagogoWebView.class);
        // Calls the web view client the way a tapped link in the ad's HTML would reach it, then
        // rests so the launcher comes to front.
        shadowOf(adView).getWebViewClient().shouldOverrideUrlLoading(adView, "http://shop.example/mobile_front_banner");
        mApp.runUntilRest();

        LauncherActivity launcher = (LauncherActivity) mApp.frontActivity();
        // The opening click is logged with click=0, and the call button below adds one with
        // click=2; clicks matches by query prefix.
        assertEquals(1, clicks("ad=702&type=17&click=0&"));
        TabHost tabs = launcher.getTabHost();

        // The call tab's button starts an intent whose data is the ad's phone number as a tel:
        // URI.
        assertEquals("tel:5550100", clickTab(tabs, "call", R.id.callButton).getDataString());
        assertEquals(1, clicks("ad=702&type=17&click=2&"));

        Intent share = clickTab(tabs, "coupon", R.id.shareButton);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The coupon is shared as the URL of its image on the content server, in EXTRA_TEXT of a
        // send intent.
        assertEquals(mApp.server().base() + "/ads/coupon.png", share.getStringExtra(Intent.EXTRA_TEXT));

        // The map tab has no button; its web view loads the map page straight from the content
        // server.
        WebView map = open(tabs, "map").findViewById(R.id.webView);
        assertEquals(mApp.server().base() + "/ads/map.html", shadowOf(map).getLastLoadedUrl());

        Intent email = clickTab(tabs, "email", R.id.sendButton);
        // The email button's intent carries the real send intent in EXTRA_INTENT, as a chooser
        // intent does, and the address is read from that inner intent.
        Intent send = email.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("store@shop.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        assertEquals("http://facebook.example/shop", clickTab(tabs, "facebook", R.id.viewButton).getDataString());
        assertEquals("http://twitter.example/shop", clickTab(tabs, "twitter", R.id.viewButton).getDataString());
        assertEquals("market://details?id=example.shop", clickTab(tabs, "download", R.id.downloadButton).getDataString());

        Activity reminder = open(tabs, "reminder");
        ((EditText) reminder.findViewById(R.id.phoneNumber)).setText("555-0100");
        // The reminder button sends no activity intent. Instead it posts to /ads/reminder with the
        // typed phone and an empty email, then shows an alert with the scheduled text.
        reminder.findViewById(R.id.reminderButton).performClick();
        mApp.runUntilRest();
        assertEquals("ad=702&phone=555-0100&email=", AdagogoAdsTest.requests(mApp, "/ads/reminder").get(0).query);
        assertEquals(reminder.getString(R.string.reminder_text_scheduled),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // The video tab opens the app's own media activity, passing the clip's URL on the content
        // server in its direct-URL extra.
        Intent video = clickTab(tabs, "video", R.id.viewButton);
        assertEquals(AdagogoMediaActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(mApp.server().base() + "/ads/spot.mp4", video.getStringExtra(AdagogoMediaActivity.EXTRA_DIRECT_URL));

        assertEquals("http://shop.example/", clickTab(tabs, "web", R.id.viewButton).getDataString());
        assertEquals("http://youtube.example/shop", clickTab(tabs, "youtube", R.id.viewButton).getDataString());
    }

    /**
     * Opens the tab, clicks the given button and returns the activity start it caused; this is
     * null if the click started nothing.
     */
    private Intent clickTab(TabHost tabs, String tag, int buttonId) throws Exception {
        open(tabs, tag).findViewById(buttonId).performClick();
        return shadowOf(mContext).getNextStartedActivity();
    }

    /** Opens the tab's activity inside the launcher, as the tab host does on a device. */
    @SuppressWarnings("unchecked")
    private Activity open(TabHost tabs, String tag) throws Exception {
        // Builds the activity from the content intent that the tab spec holds, using the class
        // named in its component.
        Intent content = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(content.getComponent().getClassName()), content);
        // The parent is set before setup so the activity already has the launcher as parent while
        // it is created.
        shadowOf(controller.get()).setParent(mApp.frontActivity());
        return controller.setup().get();
    }

    /**
     * Runs the app until it rests first, so metric requests still pending are counted.
     */
    private long clicks(String queryStart) throws Exception {
        mApp.runUntilRest();
        return mApp.server().requests().stream()
                .filter(r -> r.path.equals("/ads/metrics/click") && r.query.startsWith(queryStart)).count();
    }
}
