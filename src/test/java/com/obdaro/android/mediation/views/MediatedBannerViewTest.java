/*
 * Launches the app, builds a two-network banner plan with AdMob listed before Adagogo, and starts
 * a banner in the front activity. The main looper is idled until the banner adds a child view or
 * 30 seconds pass. The checks then read the child's type, the rotation listener's counter, the
 * captured log, and the requests the content server received after the start.
 */
package com.obdaro.android.mediation.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.common.collect.Lists;
import com.obdaro.android.mediation.MediatedAdType;
import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mediation.plans.ConfigurableBlueprint;
import com.obdaro.android.mediation.plans.PlanTemplate;
import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.ads.ServedSettings;
import com.obdaro.android.mln.ads.adapters.AdagogoAdapter;
import com.obdaro.android.mln.ads.adapters.AdagogoAdapterView;
import com.obdaro.android.mln.ads.adapters.GoogleMediationAdapter;
import com.obdaro.android.mln.ads.adapters.MLNAdvice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.ContentServer;

/** A banner plan whose first network (AdMob, which never fills here) has no ad falls through to the next. */
@RunWith(AppTestRunner.class)
public class MediatedBannerViewTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    private AppHarness mApp;
    private ContentServer mSettingsServer;

    @Before
    public void setUp() throws Exception {
        mApp = AppHarness.withServer();
        // The TemporaryFolder rule gives each test a new root folder, which it removes after the
        // test.
        mSettingsServer = ServedSettings.serve(mApp, mTemp.getRoot(), AdNetworkFillOption.ADAGOGO_AND_BFILL.getValue());
    }

    @After
    public void tearDown() {
        mApp.stop();
        mSettingsServer.stop();
    }

    @Test
    public void planFallsThroughANetworkThatDoesNotFill() throws Exception {
        // The close view on the first screen is tapped and the app is left to settle before the
        // front activity is taken as the banner's host.
        mApp.launch().findViewById(R.id.close).performClick();
        mApp.runUntilRest();
        Activity frontPage = mApp.frontActivity();
        ConfigurableBlueprint plan = new ConfigurableBlueprint();
        plan.addConfig(AdNetworkType.ADMOB.getId(), MediatedAdType.BANNER.getId(), MLNAdvice.DEFAULT_TAG,
                GoogleMediationAdapter.class.getCanonicalName());
        plan.addConfig(AdNetworkType.ADAGOGO.getId(), MediatedAdType.BANNER.getId(), MLNAdvice.DEFAULT_TAG,
                AdagogoAdapter.class.getCanonicalName());
        // ADMOB comes first in the template, so AdMob is the network expected to fail before
        // Adagogo is reached.
        plan.addPlanTemplate(new PlanTemplate(MediatedAdType.BANNER,
                Lists.newArrayList(AdNetworkType.ADMOB.getId(), AdNetworkType.ADAGOGO.getId())));
        final AtomicInteger withoutSelection = new AtomicInteger();
        MediatedBannerView banner = new MediatedBannerView(frontPage);
        ((ViewGroup) frontPage.findViewById(android.R.id.content)).addView(banner);
        // The front activity is cast to AdAdvisor, so it must implement that interface or this
        // line throws ClassCastException.
        banner.initialize(plan, MediatedAdType.BANNER, (AdAdvisor) frontPage, R.drawable.ad_placeholder_nine);
        banner.setOnAdRotationListener(new MediatedBannerView.OnBannerAdRotationListener() {
            @Override
            public void onAdRotationWithoutSelection() {
                // Counts rotations that ended with no network selected; the test expects zero
                // because Adagogo fills.
                withoutSelection.incrementAndGet();
            }

            @Override
            public void onRotationWithSelection(String selectedNetworkName) {
            }
        });
        // Requests made before the start are counted so that the last check only looks at requests
        // made after it.
        int adagogoRequests = mApp.server().requests().size();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // ShadowLog writes log calls to this stream, so the AdMob adapter's no-fill message can be
        // matched later; autoflush keeps the buffer current.
        ShadowLog.stream = new PrintStream(log, true);
        banner.start();

        long deadline = System.currentTimeMillis() + 30000;
        // Idling runs the callbacks posted to the main looper, and the sleep gives other threads
        // time to answer; the loop ends once the banner adds its ad view.
        while (banner.getChildCount() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof AdagogoAdapterView);
        assertEquals(0, withoutSelection.get());
        // The expected text is the adapter's simple class name, the fixed message and AdRequest's
        // no-fill code, joined with no space between them.
        assertTrue(log.toString().contains(GoogleMediationAdapter.class.getSimpleName() + ": failed to receive ad:"
                + AdRequest.ERROR_CODE_NO_FILL));
        // Only requests from the start onward are searched for the Adagogo ad path.
        assertTrue(mApp.server().requests().subList(adagogoRequests, mApp.server().requests().size()).stream()
                .anyMatch(r -> r.path.equals("/ads/17.json")));
    }
}
