/*
 * Tests the category viewer on served browse data. launchBrowseApp copies the stub data and
 * rewrites its settings so two content URLs point at the browse stubs and the opening menu is
 * category 10, then launches the app. setUp keeps the ViewCategoryActivity that ends up in front.
 * The tests drive the subcategory pager, a pull-to-refresh drag, the navigation drawer and the
 * content bus. They check either the visible texts or how many times the server saw a path, using
 * requestsFor. Device location is set before each launch, and the web-tab test expects the loaded
 * URL to carry a postal code.
 */
package com.obdaro.android.mln.categoryviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.bus.content.ContentBusWatcher;
import com.obdaro.android.mln.bus.content.NotifyingContentContainer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.ContentServer;

@RunWith(AppTestRunner.class)
public class ViewCategoryActivityTest {
    /**
     * Receives the copied data for each test, so one test's rewritten settings never reach
     * another.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private AppHarness mHarness;
    private ViewCategoryActivity mActivity;

    /**
     * Serves the browse navigation (stubs/data/browse) in category mode, rooted at category 10,
     * without a weather service, and runs the app from the launcher until it rests.
     */
    public static AppHarness launchBrowseApp(File folder) throws Exception {
        // Rewrites a copy so the shared stub data stays untouched.
        File data = AppHarness.copyOfData(folder);
        // The file is read and written back as plain UTF-8 JSON text.
        File settingsFile = new File(data, "42/4000/android/settings.gz");
        JsonObject settings = new JsonParser().parse(FileUtils.readFileToString(settingsFile, "UTF-8")).getAsJsonObject();
        JsonArray values = new JsonArray();
        // Rebuilds the values array in order: entries 100041 and 100042 are kept with browse URLs,
        // entries 100118 and 100138 are dropped, and all other entries pass through unchanged.
        for (JsonElement element : settings.getAsJsonArray("DoAppAppSettingValue")) {
            JsonObject value = element.getAsJsonObject();
            String id = value.get("do_app_app_setting_id").getAsString();
            if (id.equals("100041")) {
                value.addProperty("value", "{{BASE}}/browse/content.json");
            } else if (id.equals("100042")) {
                value.addProperty("value", "{{BASE}}/browse/images.json");
            }
            if (!id.equals("100118") && !id.equals("100138")) {
                values.add(value);
            }
        }
        // Because any existing 100138 entry was dropped above, appending this one leaves exactly
        // one open_menu entry, valued 10, at the end of the array.
        JsonObject root = new JsonObject();
        root.addProperty("do_app_app_setting_id", "100138");
        root.addProperty("do_app_app_setting_name", "open_menu");
        root.addProperty("value", "10");
        values.add(root);
        settings.add("DoAppAppSettingValue", values);
        // The rewritten settings must be on disk before the harness starts serving this folder.
        FileUtils.writeStringToFile(settingsFile, settings.toString(), "UTF-8");
        AppHarness harness = AppHarness.withServer(data);
        // The launched activity is not returned; callers get it from frontActivity on the harness.
        harness.launch();
        return harness;
    }

    /**
     * Uses an exact path match, so feeds for other subcategories are not counted; returns zero
     * when nothing matches.
     */
    static int requestsFor(ContentServer server, String path) {
        int count = 0;
        for (ContentServer.Request request : server.requests()) {
            if (request.path.equals(path)) {
                count++;
            }
        }
        return count;
    }

    @Before
    public void setUp() throws Exception {
        // Set before launching so the location is in place when the app starts.
        AppHarness.setDeviceLocation(41.88, -87.63);
        mHarness = launchBrowseApp(mFolder.getRoot());
        // The cast fails the test if the opening menu setting did not land on the category viewer.
        mActivity = (ViewCategoryActivity) mHarness.frontActivity();
    }

    @After
    public void tearDown() {
        mHarness.stop();
    }

    private List<String> pageTexts() {
        return AppHarness.visibleTexts(mActivity.findViewById(R.id.pager));
    }

    /**
     * A negative child clicks the group row itself, and any other value clicks that child of the
     * group. For example, (1, -1) clicks the second group's row. The packed position is turned
     * into a flat list index, a row view is built from the adapter for that index, and the click
     * is dispatched as if on that row. The harness then runs to rest so the chosen content has
     * loaded.
     */
    private void chooseInDrawer(int group, int child) throws Exception {
        ExpandableListView drawer = (ExpandableListView) mActivity.findViewById(R.id.left_drawer);
        long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child);
        int flat = drawer.getFlatListPosition(packed);
        View row = drawer.getAdapter().getView(flat, null, drawer);
        drawer.performItemClick(row, flat, drawer.getAdapter().getItemId(flat));
        mHarness.runUntilRest();
    }

    @Test
    public void categoryOpensOnItsFirstSubcategoryWithTheServedArticles() {
        SubcategoryViewPager pager = (SubcategoryViewPager) mActivity.findViewById(R.id.pager);
        // Subcategory 11 must be the current page, the first subcategory of category 10 in the
        // browse data.
        assertEquals("11", ((SubcategoryPagerAdapter) pager.getAdapter()).getSubcategory(pager.getCurrentItem()).getId());
        List<String> texts = pageTexts();
        assertTrue(texts.toString(), texts.contains("Bridge reopens"));
        assertTrue(texts.toString(), texts.contains("School board votes"));
    }

    @Test
    public void pullToRefreshAsksTheWardenForANewFeed() throws Exception {
        GridView stream = (GridView) mActivity.findViewById(R.id.list);
        ViewGroup layout = (ViewGroup) stream.getParent();
        // A baseline is taken because launching may already have fetched this feed.
        int before = requestsFor(mHarness.server(), "/browse/feeds/11.json");

        // Sends a synthetic drag to the list's parent view: down near the top at y=5, two moves to
        // a quarter and then half of the height, and up at half, 50 ms apart.
        long now = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, layout.getHeight() / 4f, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, layout.getHeight() / 2f, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x, layout.getHeight() / 2f, 0));
        mHarness.runUntilRest();

        // Exactly one new fetch means the drag triggered a single refresh, and the spinner must be
        // off again by the time the harness rests.
        assertEquals(before + 1, requestsFor(mHarness.server(), "/browse/feeds/11.json"));
        assertFalse(mActivity.getPullToRefreshAttacher().isRefreshing());
    }

    @Test
    public void contentOfAnotherSubcategoryPassesAContainerWhoseSubcategoryIsNotServed() throws Exception {
        // Records the name of each delegate method called, in order; the proxy returns null, which
        // suits the void callbacks expected here.
        List<String> calls = new ArrayList<>();
        NotifyingContentContainer.ContentDelegate delegate = (NotifyingContentContainer.ContentDelegate) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { NotifyingContentContainer.ContentDelegate.class },
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        // A container for category 10 and subcategory 19, a subcategory the served browse data
        // does not offer.
        NotifyingContentContainer container = new NotifyingContentContainer("10", "19", delegate);
        MobileLocalNews app = (MobileLocalNews) mActivity.getApplication();
        app.getContentBus().register(new ContentBusWatcher(container));
        SubcategoryViewPager pager = (SubcategoryViewPager) mActivity.findViewById(R.id.pager);

        // Requests an update for page 0's subcategory; the foreign container must receive only
        // onNavigationNoLongerValid and leave its navigational location unset.
        app.getContentWarden().requestSubcategoryUpdate(((SubcategoryPagerAdapter) pager.getAdapter()).getSubcategory(0));
        mHarness.runUntilRest();

        assertEquals(Arrays.asList("onNavigationNoLongerValid"), calls);
        assertFalse(container.isNavigationalLocationSet());
    }

    @Test
    public void drawerSwitchesCategory() throws Exception {
        // Clicks the second group's row itself, which switches to category 20.
        chooseInDrawer(1, -1);

        List<String> texts = pageTexts();
        assertTrue(texts.toString(), texts.contains("Tigers win opener"));
        assertFalse(texts.toString(), texts.contains("Bridge reopens"));
        assertEquals("20", mActivity.getCategoryId());
    }

    @Test
    public void webTabLoadsItsUrlWithThePostalCodeFilledBesideTheDeviceLocation() throws Exception {
        // Group 0's second child opens the web tab.
        chooseInDrawer(0, 1);

        WebView web = (WebView) mActivity.findViewById(R.id.webView);
        assertNotNull(web);
        String url = shadowOf(web).getLastLoadedUrl();
        // The server base, the filled zip and a run parameter must lead the URL, and neither
        // placeholder token may be left in it.
        assertTrue(url, url.startsWith(mHarness.server().base() + "/browse/web/town.html?zip=10001&run="));
        assertFalse(url, url.contains("_POSTAL_CODE_") || url.contains("_RUN_ID_"));
    }
}
