package com.obdaro.android.mln;

import android.app.Activity;
import android.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.obdaro.android.mln.images.FitWidthImageTileView;

import org.apache.commons.io.FileUtils;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app served with the media navigation (stubs/data/media/content.json: a Media category with a
 * slideshow and a video subcategory), opened from the front page as a user would.
 */
public class MediaScreens {

    /** Serves a copy of the data whose navigation is the media category, and launches the app. */
    public static AppHarness launchWithMediaCategory(TemporaryFolder folder) throws Exception {
        // The copy lives under the test's folder, so the overwrites below change only this test's
        // data.
        File data = AppHarness.copyOfData(folder.newFolder("data"));
        File navigation = new File(data, "media/content.json");
        // The media navigation replaces both front page files. The media folder must hold
        // content.json.
        FileUtils.copyFile(navigation, new File(data, "start/content.json"));
        FileUtils.copyFile(navigation, new File(data, "start/images.json"));
        AppHarness harness = AppHarness.withServer(data);
        harness.launch();
        return harness;
    }

    /** Taps the front page tile titled title and runs the app until it rests. */
    public static Activity openCategory(AppHarness harness, String title) throws Exception {
        // Searches the whole window. The first tile whose visible texts include the title is
        // tapped.
        for (FitWidthImageTileView tile : findViews(harness.frontActivity().getWindow().getDecorView(), FitWidthImageTileView.class)) {
            if (AppHarness.visibleTexts(tile).contains(title)) {
                tile.performClick();
                harness.runUntilRest();
                // This is read again after the tap because the tap may have brought another
                // activity to the front.
                return harness.frontActivity();
            }
        }
        throw new AssertionError("No front page tile " + title);
    }

    /** The page fragment the pager shows (the one told it is visible). */
    public static Fragment shownPage(Activity activity) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            // A pager keeps neighbouring pages attached, so the visible hint singles out the shown
            // one. This returns null if no page qualifies.
            if (fragment.getUserVisibleHint() && fragment.getView() != null && fragment.getView().getParent() instanceof ViewPager) {
                return fragment;
            }
        }
        return null;
    }

    /** The grid under the activity whose adapter is of the given type. */
    public static GridView gridOf(Activity activity, Class<?> adapterType) {
        for (GridView grid : findViews(activity.getWindow().getDecorView(), GridView.class)) {
            // Takes the first match in depth-first order. A grid with no adapter never matches.
            if (adapterType.isInstance(grid.getAdapter())) {
                return grid;
            }
        }
        throw new AssertionError("No grid of " + adapterType.getSimpleName());
    }

    public static <T extends View> List<T> findViews(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    /**
     * Depth-first, with a parent before its children. A matching ViewGroup is still searched, so
     * nested matches are collected too.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }
}
