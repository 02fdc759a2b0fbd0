/*
 * Tests the ad-events flush. Events are written to the cache directory through AdEvents,
 * TordaraAdEventsRunnable runs to completion on its own thread, and the single POST the collector
 * got is parsed as JSON. After the hosts server answers, the maximum per flush reads 2 and both
 * pending files are gone. A second collector serving an empty folder then gets three impressions:
 * the posted impressions split into two parts on ~A%, and all three files stay.
 */
package com.tordara.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;

import stubserver.ContentServer;

@RunWith(AppTestRunner.class)
public class TordaraAdEventsRunnableTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final Context mContext = RuntimeEnvironment.getApplication();
    private ContentServer mCollector;

    @After
    public void stopCollector() {
        if (mCollector != null) {
            mCollector.stop();
        }
    }

    @Test
    public void pendingEventsArePostedAndDeletedOnceTheCollectorAnswersSettingsAndAtMostMaxPerFlushGo()
            throws Exception {
        mCollector = AppHarness.startHostsServer();
        writeEvent(AdEvents.EventType.IMPRESSION, "703");
        writeEvent(AdEvents.EventType.CLICK, "704");
        JSONObject posted = flush();
        assertEquals("ad-id~A#703", posted.getString("impressions"));
        assertEquals("ad-id~A#704", posted.getString("clicks"));
        assertEquals(0, posted.getInt("wifi"));
        // The hosts server's answer must have set the per-flush maximum to 2.
        assertEquals(2, UserSettings.getInstance(mContext).getMaxAdEventsPerFlush());
        assertEquals(0, pending(AdEvents.EventType.IMPRESSION));
        assertEquals(0, pending(AdEvents.EventType.CLICK));

        // a collector with nothing to say: its answer "{}" holds no settings
        mCollector.stop();
        // Serves the empty temporary root on port 80 in place of the stopped collector.
        // Reassigning mCollector lets the @After stop this one.
        mCollector = ContentServer.start(mFolder.getRoot(), 80);
        for (int i = 0; i < 3; i++) {
            writeEvent(AdEvents.EventType.IMPRESSION, "70" + i);
        }
        posted = flush();
        assertEquals(2, posted.getString("impressions").split("~A%").length);
        assertFalse(posted.has("clicks"));
        // With no settings in the answer, none of the three files is deleted.
        assertEquals(3, pending(AdEvents.EventType.IMPRESSION));
    }

    private void writeEvent(AdEvents.EventType type, String adId) throws Exception {
        AdEvents.writeEventToDisk(mContext, type, Collections.singletonMap("ad-id", adId));
    }

    /** Runs the flush as the README shows, off the main thread, and returns the body the collector got. */
    private JSONObject flush() throws Exception {
        // Joining before reading the log makes sure the flush has finished. Exactly one request is
        // then required, which holds because each flush here runs against a collector with an
        // empty log.
        Thread flush = new Thread(new TordaraAdEventsRunnable(mContext));
        flush.start();
        flush.join();
        List<ContentServer.Request> requests = mCollector.requests();
        assertEquals(1, requests.size());
        assertEquals("POST /collector/adEvents", requests.get(0).method + " " + requests.get(0).path);
        return new JSONObject(new String(requests.get(0).body, "UTF-8"));
    }

    private int pending(AdEvents.EventType type) {
        // Counts files in the cache subdirectory named after the event type. list() gives null
        // when that directory is absent, which would throw NullPointerException here.
        return new File(mContext.getCacheDir(), type.name()).list().length;
    }
}
