/*
 * Runs the whole app against a local content server and checks each Adagogo ad placement from
 * request to display. For each placement, the tests check the request to the matching
 * /ads/<type>.json path, the served HTML or stream item the app shows, and exactly one impression
 * sent to /ads/metrics/impression. Every test except the one that expects no ad request serves
 * settings with the ADAGOGO_ONLY fill option before launching. setUp builds a fresh harness, and
 * tearDown stops it along with any settings server a test started. The public static helpers
 * requests and loadedHtml read the server's request log and a web view's last loaded data, so
 * other tests can reuse them.
 */
package com.obdaro.android.mln.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;

import com.obdaro.android.mediation.views.MediatedBannerView;
import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;
import com.obdaro.android.mln.articles.web.ArticleFragmentPagerAdapter;
import com.obdaro.android.mln.articles.web.InterstitialAdFragment;
import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.obdaro.android.mln.categoryviewer.articlestream.items.AdagogoStreamItemContainer;
import com.obdaro.android.mln.categoryviewer.articlestream.items.ArticleStreamItemContainer;
import com.obdaro.android.mln.frontpage.AppOpenAdActivity;
import com.obdaro.android.mln.frontpage.FrontPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import stubserver.ContentServer;

/** Adagogo ads served by the content server stand-in, as the app requests and shows them. */
@RunWith(AppTestRunner.class)
public class AdagogoAdsTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards; its root holds the
     * served settings.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    private AppHarness mApp;
    /**
     * Only tests that call ServedSettings.serve set this, so it stays null otherwise and tearDown
     * must check for null before stopping it.
     */
    private ContentServer mSettingsServer;

    @Before
    public void setUp() throws Exception {
        mApp = AppHarness.withServer();
    }

    @After
    public void tearDown() {
        mApp.stop();
        if (mSettingsServer != null) {
            mSettingsServer.stop();
        }
    }

    @Test
    public void appOpenAdIsShownOverTheFrontPageWhenTheAdOptionAllowsIt() throws Exception {
        // The fill option is served before launch so the very first screen can already be the
        // app-open ad.
        mSettingsServer = ServedSettings.serve(mApp, mTemp.getRoot(), AdNetworkFillOption.ADAGOGO_ONLY.getValue());
        Activity front = mApp.launch();

        assertTrue(front instanceof AppOpenAdActivity);
        assertTrue(loadedHtml(AppHarness.find(front.getWindow().getDecorView(), AdagogoWebView.class))
                .contains("Main Street Shop welcomes you"));
        // Only the first request to the app-open ad path is checked; the assertions fix the start
        // and end of its query and leave the middle parameters free to vary.
        String query = requests(mApp, "/ads/16.json").get(0).query;
        assertTrue(query, query.startsWith("cat=0&subcat=0&device=1&app_version=4.0.0&"));
        assertTrue(query, query.endsWith("&lat=-999&lon=-999&number=1"));
        // Exactly one means the ad's display was reported once, not zero times and not again on a
        // later layout.
        assertEquals(1, impressions("ad=705&type=16&"));

        front.findViewById(R.id.close).performClick();
        // Lets the close click's transition finish before asking which activity is in front.
        mApp.runUntilRest();
        assertTrue(mApp.frontActivity() instanceof FrontPageActivity);
    }

    @Test
    public void noAdIsRequestedWhenTheAdOptionIsNone() throws Exception {
        assertTrue(mApp.launch() instanceof FrontPageActivity);
        assertTrue(requests(mApp, "/ads/").isEmpty());
    }

    @Test
    public void servedAdagogoAdReachesTheFrontPageBanner() throws Exception {
        mSettingsServer = ServedSettings.serve(mApp, mTemp.getRoot(), AdNetworkFillOption.ADAGOGO_ONLY.getValue());
        Activity frontPage = openFrontPage();

        MediatedBannerView banner = AppHarness.find(frontPage.getWindow().getDecorView(), MediatedBannerView.class);
        assertNotNull(banner);
        assertTrue(loadedHtml(AppHarness.find(banner, AdagogoWebView.class)).contains("Main Street Shop: sale today"));
        assertTrue(requests(mApp, "/ads/17.json").get(0).query.endsWith("&number=1"));
        assertEquals(1, impressions("ad=702&type=17&"));

        // Finishing the front page must shut down the banner's executor and its selector's
        // executor; awaitTermination returns false after five seconds if either is still running,
        // which fails the test. The fields are read by reflection under the names the banner
        // classes use.
        frontPage.finish();
        mApp.runUntilRest();
        assertTrue(ReflectionHelpers.<ExecutorService>getField(banner, "executorService").awaitTermination(5, TimeUnit.SECONDS));
        Object selector = ReflectionHelpers.getField(banner, "mSelector");
        assertTrue(ReflectionHelpers.<ExecutorService>getField(selector, "mExecutor").awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void frontBoxAdImpressionIsLoggedOnceWhenItsTileIsShown() throws Exception {
        mSettingsServer = ServedSettings.serve(mApp, mTemp.getRoot(), AdNetworkFillOption.ADAGOGO_ONLY.getValue());
        ListView tiles = openFrontPage().findViewById(R.id.list);

        // Moves the selection to the last tile, then the first, then the last again, so the end of
        // the list is shown twice; the single impression asserted below means showing it again
        // logs nothing more.
        for (int position : new int[] { tiles.getCount() - 1, 0, tiles.getCount() - 1 }) {
            tiles.setSelection(position);
            mApp.runUntilRest();
        }

        assertTrue(requests(mApp, "/ads/20.json").get(0).query.startsWith("cat=0&subcat=0&"));
        assertEquals(1, impressions("ad=703&type=20&"));
    }

    @Test
    public void streamAdIsPlacedInTheArticleStreamAndInterstitialBetweenArticlePages() throws Exception {
        mSettingsServer = ServedSettings.serve(mApp, mTemp.getRoot(), AdNetworkFillOption.ADAGOGO_ONLY.getValue());
        openFrontPage();
        // Opening News makes the stream request ads with category 10 and subcategory 101, as the
        // next assertions expect.
        mApp.tap("News");

        AbsListView stream = AppHarness.find(mApp.frontActivity().getWindow().getDecorView(), AbsListView.class);
        assertTrue(requests(mApp, "/ads/2.json").get(0).query.startsWith("cat=10&subcat=101&"));
        assertTrue(stream.getItemAtPosition(0) instanceof ArticleStreamItemContainer);
        StreamItem ad = (StreamItem) stream.getItemAtPosition(1);
        assertTrue(ad instanceof AdagogoStreamItemContainer);
        assertEquals("Main Street Shop", ad.getTitle().get());
        assertEquals(1, impressions("ad=706&type=2&"));

        // Clicking the first article opens the article pager at page 0; the interstitial is
        // requested right away, but its impression is only checked after paging to it.
        stream.performItemClick(stream.getChildAt(0), 0, stream.getItemIdAtPosition(0));
        mApp.runUntilRest();
        ViewPager pages = mApp.frontActivity().findViewById(R.id.articlePager);
        ArticleFragmentPagerAdapter adapter = (ArticleFragmentPagerAdapter) pages.getAdapter();
        assertTrue(requests(mApp, "/ads/15.json").get(0).query.startsWith("cat=10&subcat=101&"));
        assertEquals(0, pages.getCurrentItem());
        assertTrue(adapter.getItem(1) instanceof InterstitialAdFragment);

        pages.setCurrentItem(1);
        mApp.runUntilRest();
        assertEquals(1, impressions("ad=704&type=15&"));
        View adPage = AppHarness.find(pages, AdagogoWebView.class);
        assertTrue(loadedHtml((WebView) adPage).contains("Main Street Shop between the pages"));
    }

    /**
     * Under an ad option that allows it, launching lands on the app-open ad, and its close button
     * leads to the front page; tests that expect no app-open ad do not use this helper.
     */
    private Activity openFrontPage() throws Exception {
        mApp.launch().findViewById(R.id.close).performClick();
        mApp.runUntilRest();
        return mApp.frontActivity();
    }

    /**
     * Returns a count rather than a boolean, so a duplicated impression fails the equality check
     * against 1.
     */
    private long impressions(String queryStart) {
        return requests(mApp, "/ads/metrics/impression").stream().filter(r -> r.query.startsWith(queryStart)).count();
    }

    /**
     * Matches on path prefix only, in the order the server's log returns requests; when nothing
     * matches the list is empty, and a caller's get(0) throws and fails the test.
     */
    public static List<ContentServer.Request> requests(AppHarness app, String pathPrefix) {
        List<ContentServer.Request> result = new ArrayList<>();
        for (ContentServer.Request request : app.server().requests()) {
            if (request.path.startsWith(pathPrefix)) {
                result.add(request);
            }
        }
        return result;
    }

    /**
     * Reads what the last loadDataWithBaseURL call passed, as recorded by Robolectric's WebView
     * shadow; content loaded by URL does not appear here.
     */
    public static String loadedHtml(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }
}
