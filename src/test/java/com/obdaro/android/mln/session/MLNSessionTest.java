/*
 * Starts the app against the test server and checks what its session sends out. That covers what
 * each analytics class reports having recorded and the metrics GET requests the server received.
 * Each test creates its own harness. lastQuery picks the most recent GET to a path and rebuilds it
 * as a Uri so parameters can be read by name.
 */
package com.obdaro.android.mln.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.comscore.analytics.comScore;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.quantcast.measurement.service.QCNetworkMeasurement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import stubserver.ContentServer;

/**
 * The session LoadingActivity starts: its recorders, as the served settings turn them on, and the MLN
 * metrics requests (settings 100065 and 100067) to the content server stand-in.
 */
@RunWith(AppTestRunner.class)
public class MLNSessionTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private AppHarness mHarness;

    @After
    public void stop() {
        // Guarded because a test that fails before assigning the harness would otherwise throw
        // here and hide the first failure.
        if (mHarness != null) {
            mHarness.stop();
        }
    }

    @Test
    public void frontPageCategoryEventReachesEachRecorderTheSettingsTurnOn() throws Exception {
        mHarness = AppHarness.withServer();
        mHarness.launch();

        // Google Analytics admin tracker (100105)
        String gaHits = GoogleAnalytics.getInstance(mApp).getTracker("UA-42-1").getHits().toString();
        assertTrue(gaHits, gaHits.contains("event Navigation/Category Selected/Front Page/"));
        // Quantcast (always on)
        assertTrue(QCNetworkMeasurement.getLoggedEvents().contains("Front Page"));
        // comScore (100109 + 100110) starts with the session
        assertTrue(comScore.getStartCount() > 0);
        assertEquals("4200000", comScore.getCustomerC2());
        // Omniture (100116 + 100117)
        assertTrue(ADMS_Measurement.sharedInstance(mApp).getCalls().contains(
                "testnews42@metrics.news.example: trackEvents event1 {a.AppResourcePath=Front Page}"));
    }

    @Test
    public void googleAnalyticsOptOutLeavesGoogleAnalyticsOutOfTheSession() throws Exception {
        mHarness = AppHarness.withServer();
        // the choice the settings' opt-out dialog stored in an earlier run
        mHarness.prefs().edit().putBoolean("MLNSession.GOOGLE_ANALYTICS_OPT_OUT", true).commit();
        // Launching after the flag is stored means the session sees the opt-out at start. The
        // Quantcast check shows the session still ran, with only Google Analytics left empty.
        mHarness.launch();

        assertEquals(Collections.emptyList(), GoogleAnalytics.getInstance(mApp).getTracker("UA-42-1").getHits());
        assertTrue(QCNetworkMeasurement.getLoggedEvents().contains("Front Page"));
    }

    @Test
    public void metricsRequestsReachTheServerWithTheirTokensReplaced() throws Exception {
        mHarness = AppHarness.withServer();
        mHarness.launch();

        Uri session = lastQuery("/session/metrics/session");
        Uri event = lastQuery("/session/metrics/event");
        for (Uri sent : new Uri[] {session, event}) {
            for (String name : sent.getQueryParameterNames()) {
                // A value still shaped like _NAME_ is a template token left unreplaced; every
                // parameter of both requests is checked.
                assertTrue(sent.toString(), !sent.getQueryParameter(name).matches("_[A-Z_]+_"));
            }
            assertEquals("1", sent.getQueryParameter("type"));
            assertEquals("3", sent.getQueryParameter("ws"));
        }
        String runId = session.getQueryParameter("run");
        // One 32-character run id is shared by the session and event requests, tying both to the
        // same run.
        assertEquals(32, runId.length());
        assertEquals(runId, event.getQueryParameter("run"));
        // The front-page category event sends cat and subcat 0, selected 1 and an empty title, as
        // OpenCategoryEvent does in MLNEventUrlTest.
        assertEquals("0", event.getQueryParameter("cat"));
        assertEquals("0", event.getQueryParameter("subcat"));
        assertEquals("1", event.getQueryParameter("selected"));
        assertEquals("", event.getQueryParameter("title"));
    }

    @Test
    public void savedSessionIsTheLastSessionOfTheNextStart() throws Exception {
        mHarness = AppHarness.withServer();
        mHarness.launch();
        String firstRunId = lastQuery("/session/metrics/session").getQueryParameter("run");

        // the front page pauses (and stores its session) as the launcher opens the app again
        mHarness.launch();
        Uri second = lastQuery("/session/metrics/session");

        // The second start gets a fresh run id and reports the first as last_run, so the stored
        // session is read before being replaced.
        assertNotEquals(firstRunId, second.getQueryParameter("run"));
        assertEquals(firstRunId, second.getQueryParameter("last_run"));
    }

    private Uri lastQuery(String path) {
        ContentServer.Request found = null;
        for (ContentServer.Request request : mHarness.server().requests()) {
            // Later matches overwrite earlier ones, so the last recorded GET wins; none at all
            // fails naming the path.
            if (request.method.equals("GET") && request.path.equals(path)) {
                found = request;
            }
        }
        assertNotNull("no GET " + path, found);
        // The host is arbitrary; path and query are joined only so Uri can split the parameters.
        return Uri.parse("http://server" + path + "?" + found.query);
    }
}
