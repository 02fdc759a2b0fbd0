/*
 * setUp launches the app on the default stub data and taps the News tile, so every test begins in
 * the category activity for category 10. The tests then go back, swipe the subcategory pager, or
 * leave and return after a delay. They check the front activity, the saved state, or how many
 * settings requests reached the server.
 */
package com.obdaro.android.mln.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.SubcategoryViewPager;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.navigation.MlnUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

/** A front page tile opens its category with all its subcategories; a category that comes back after the session expired. */
@RunWith(AppTestRunner.class)
public class FrontPageActivityTest {
    private AppHarness mHarness;
    private Activity mFrontPage;

    @Before
    public void setUp() throws Exception {
        mHarness = AppHarness.withServer();
        // Kept so that going back can be compared with this same front-page instance.
        mFrontPage = mHarness.launch();
        mHarness.tap("News");
    }

    @After
    public void tearDown() {
        mHarness.stop();
    }

    @Test
    public void aTileOpensItsCategoryAndBackReturnsToTheFrontPage() throws Exception {
        ViewCategoryActivity category = (ViewCategoryActivity) mHarness.frontActivity();
        assertEquals("10", category.getCategoryId());
        assertTrue(AppHarness.visibleTexts(category.findViewById(R.id.pager)).contains("Local story 1"));

        // Calls the back handler directly instead of sending a key event.
        category.onBackPressed();
        mHarness.runUntilRest();

        assertEquals(mFrontPage, mHarness.frontActivity());
        assertTrue(category.isDestroyed());
    }

    @Test
    public void aSwipeMakesTheSubcategoryInFrontTheCurrentOne() throws Exception {
        ViewCategoryActivity category = (ViewCategoryActivity) mHarness.frontActivity();
        ((SubcategoryViewPager) category.findViewById(R.id.pager)).setCurrentItem(1);
        // Lets the page change reach the activity before its name and saved state are read.
        mHarness.runUntilRest();

        assertEquals("National", category.getSubcategoryName());
        Bundle saved = new Bundle();
        // The saved state carries the target as an MlnUri whose subcategory is the one now shown,
        // 102 for page 1.
        category.onSaveInstanceState(saved);
        assertEquals("102", ((MlnUri) saved.getSerializable(ViewCategoryActivity.EXTRA_TARGET_URI)).getSubcategoryId().get());
    }

    @Test
    public void aCategoryComingBackAfterTheExpiryTimeRestartsFromTheLoadingScreen() throws Exception {
        Activity category = mHarness.frontActivity();
        // Counted before leaving so that only the restart's request is measured.
        int settingsRequests = settingsRequests();

        mHarness.leave();
        // Eleven minutes away is past the expiry the test expects, so the category is dropped and
        // settings are fetched once more.
        mHarness.comeBack(Duration.ofMinutes(11));

        assertTrue(category.isDestroyed());
        assertEquals(settingsRequests + 1, settingsRequests());
        assertTrue(String.valueOf(mHarness.frontActivity()), mHarness.frontActivity() instanceof FrontPageActivity);
    }

    private int settingsRequests() {
        // Counts requests for the settings path among all the requests the server recorded.
        return (int) mHarness.server().requests().stream()
                .filter(request -> request.path.equals("/42/4000/android/settings.gz")).count();
    }
}
