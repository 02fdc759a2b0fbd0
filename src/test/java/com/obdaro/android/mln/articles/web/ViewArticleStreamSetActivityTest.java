/*
 * Opens articles from a category stream and checks the article pager of
 * ViewArticleStreamSetActivity. setUp launches the browse data set through
 * ViewCategoryActivityTest.launchBrowseApp. Each test taps a stream position with tapArticle,
 * which leaves the article activity in front, then pages, reads the action bar menu or hands a
 * link to a page's web view. A page's content is read from its fragment's web view, through the
 * HTML that view last loaded with loadDataWithBaseURL.
 */
package com.obdaro.android.mln.articles.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ActionMenuView;
import android.widget.GridView;

import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivityTest;
import com.obdaro.android.mln.web.browser.WebBrowserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class ViewArticleStreamSetActivityTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private AppHarness mHarness;

    @Before
    public void setUp() throws Exception {
        mHarness = ViewCategoryActivityTest.launchBrowseApp(mFolder.getRoot());
    }

    @After
    public void tearDown() {
        mHarness.stop();
    }

    /** Taps the stream item at the position, as the user does, and runs the app until it rests. */
    private ViewArticleStreamSetActivity tapArticle(int position) throws Exception {
        GridView stream = (GridView) mHarness.frontActivity().findViewById(R.id.list);
        // The item view is built fresh from the adapter, so the tap does not depend on which
        // positions the grid has laid out. The click carries the adapter's id for that position.
        stream.performItemClick(stream.getAdapter().getView(position, null, stream), position, stream.getAdapter().getItemId(position));
        mHarness.runUntilRest();
        return (ViewArticleStreamSetActivity) mHarness.frontActivity();
    }

    private static WebViewArticlePageFragment currentPage(ViewArticleStreamSetActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.articlePager);
        // Gets the fragment at the pager's current item through the adapter's instantiateItem; the
        // cast expects that page to be an article page.
        return (WebViewArticlePageFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private static WebView webViewOf(WebViewArticlePageFragment page) {
        ViewGroup content = (ViewGroup) page.getView();
        // Only the page's direct children are searched, so a web view nested deeper ends in the
        // AssertionError below.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) {
                return (WebView) content.getChildAt(i);
            }
        }
        throw new AssertionError("no web view in the article page");
    }

    private static void assertShowsArticle(ViewArticleStreamSetActivity activity, String guid, String title) {
        WebViewArticlePageFragment page = currentPage(activity);
        // The article id ties the page to the tapped stream entry, and the title shows the page's
        // HTML was loaded for that article.
        assertEquals(guid, page.getArticleId());
        String html = shadowOf(webViewOf(page)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains(title));
    }

    @Test
    public void tappingTheThirdArticleOpensThePagesAtThatArticle() throws Exception {
        ViewArticleStreamSetActivity activity = tapArticle(2);

        // Stream position 2 opens pager page 2, so stream and pager keep the same order for this
        // data.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.articlePager)).getCurrentItem());
        assertShowsArticle(activity, "11-2", "Harbor festival");
    }

    @Test
    public void pagingMovesToTheNextArticle() throws Exception {
        ViewArticleStreamSetActivity activity = tapArticle(2);

        ((ViewPager) activity.findViewById(R.id.articlePager)).setCurrentItem(3, false);
        mHarness.runUntilRest();

        assertShowsArticle(activity, "11-3", "Storm cleanup");
    }

    @Test
    public void shareIsOfferedOnlyWhileThePageInFrontHasALink() throws Exception {
        ViewArticleStreamSetActivity activity = tapArticle(2);
        // The page in front has a link, so Share appears before Adjust Text.
        assertEquals(List.of("Share", "Adjust Text"), menuTitles(activity));

        ((ViewPager) activity.findViewById(R.id.articlePager)).setCurrentItem(3, false); // "Storm cleanup" has no link
        mHarness.runUntilRest();

        // The menu is rebuilt for the new page, and without a link only Adjust Text is left.
        assertEquals(List.of("Adjust Text"), menuTitles(activity));
    }

    /** The titles of the options menu that the action bar shows. */
    private static List<String> menuTitles(Activity activity) {
        // Takes the menu from the first ActionMenuView under the decor view, so only items shown
        // on the action bar are listed.
        Menu menu = AppHarness.find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void openSignalFromAPageOpensTheInAppBrowser() throws Exception {
        ViewArticleStreamSetActivity activity = tapArticle(0);
        WebView web = webViewOf(currentPage(activity));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mln://local/open?type=video&index=0");
        mHarness.runUntilRest();

        Activity browser = mHarness.frontActivity();
        String video = mHarness.server().base() + "/browse/video/town-hall.html";
        assertEquals(WebBrowserActivity.class, browser.getClass());
        // Both the intent's data and the URL the browser's web view loaded must be that video
        // page.
        assertEquals(Uri.parse(video), browser.getIntent().getData());
        assertEquals(video, shadowOf(findWebView(browser)).getLastLoadedUrl());
    }

    private static WebView findWebView(Activity activity) {
        // Expects the browser's web view to be the first child of the content view; any other
        // first child fails the cast.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }
}
