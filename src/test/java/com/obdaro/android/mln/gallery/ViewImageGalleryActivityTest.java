/*
 * Opens the media category from MediaScreens, clicks the first cell of its gallery grid, and
 * checks the caption the image gallery shows before and after paging. The caption is read from the
 * page fragment that the gallery currently shows, so it follows the pager.
 */
package com.obdaro.android.mln.gallery;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.GridView;
import android.widget.TextView;

import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.MediaScreens;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.GalleryGridAdapter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ViewImageGalleryActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHarness harness;

    @After
    public void tearDown() {
        // Null if the launch in the test failed before the harness was assigned.
        if (harness != null) {
            harness.stop();
        }
    }

    @Test
    public void pagingTheGalleryMovesToTheNextCaption() throws Exception {
        harness = MediaScreens.launchWithMediaCategory(folder);
        Activity category = MediaScreens.openCategory(harness, "Media");
        GridView grid = MediaScreens.gridOf(category, GalleryGridAdapter.class);
        // Clicks position 0 with the grid's first child view and id 0, which opens the gallery on
        // that image.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        harness.runUntilRest();
        Activity gallery = harness.frontActivity();
        assertEquals(ViewImageGalleryActivity.class, gallery.getClass());
        assertEquals("The harbor", caption(gallery, R.id.descriptionTitle));
        // The content joins description and credit with a blank line; the second image's text has
        // only a description.
        assertEquals("Boats at dawn\n\nStaff", caption(gallery, R.id.descriptionContent));

        ZoomableImageViewPager pager = (ZoomableImageViewPager) gallery.findViewById(R.id.galleryPager);
        pager.setCurrentItem(1);
        harness.runUntilRest();

        assertEquals("The bridge", caption(gallery, R.id.descriptionTitle));
        assertEquals("Evening traffic", caption(gallery, R.id.descriptionContent));
    }

    private static String caption(Activity gallery, int id) {
        // Searches the view of the shown page, not the whole activity, so the text comes from the
        // current image.
        return ((TextView) MediaScreens.shownPage(gallery).getView().findViewById(id)).getText().toString();
    }
}
