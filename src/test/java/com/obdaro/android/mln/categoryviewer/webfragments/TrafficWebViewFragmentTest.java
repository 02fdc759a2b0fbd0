/*
 * Starts the app on the default stub data with a fixed device location, opens the Weather tile,
 * shows its second page and checks the exact URL the web view loaded.
 */
package com.obdaro.android.mln.categoryviewer.webfragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.SubcategoryViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The traffic tab of the front page's "Weather" tile: its served URL (setting 100069) with the placeholders filled. */
@RunWith(AppTestRunner.class)
public class TrafficWebViewFragmentTest {
    private AppHarness mHarness;

    @After
    public void tearDown() {
        mHarness.stop();
    }

    @Test
    public void aTrafficTabWithWeatherOnGetsTheDeviceLocation() throws Exception {
        // Set before launch; the same coordinates must appear as lat and lng in the expected URL.
        AppHarness.setDeviceLocation(41.88, -87.63);
        mHarness = AppHarness.withServer();
        mHarness.launch();
        mHarness.tap("Weather");
        Activity weather = mHarness.frontActivity();
        ((SubcategoryViewPager) weather.findViewById(R.id.pager)).setCurrentItem(1);
        // Lets the page switch create the web fragment and load its URL before the URL is read.
        mHarness.runUntilRest();

        String url = shadowOf((WebView) weather.findViewById(R.id.webView)).getLastLoadedUrl();
        // The whole URL is compared, so an extra parameter or another number format fails the
        // test.
        assertEquals(mHarness.server().base() + "/traffic/map.html?lat=41.88&lng=-87.63", url);
    }
}
