/*
 * Opens the Media category from the media data set and checks its slideshow grid. The grid must
 * hold three tiles, each showing a loaded bitmap, and the server must have received a request for
 * each image. A tap on the second tile must open the image gallery at that image. MediaScreens
 * does the navigation: launching with the media category, tapping its front page tile, finding the
 * grid by adapter type and finding the page the pager shows.
 */
package com.obdaro.android.mln.categoryviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.MediaScreens;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.gallery.ImageGalleryFragment;
import com.obdaro.android.mln.gallery.ViewImageGalleryActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import stubserver.ContentServer;

@RunWith(AppTestRunner.class)
public class GalleryGridFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHarness harness;

    @After
    public void tearDown() {
        // harness stays null if launchWithMediaCategory throws, so tearDown only stops what was
        // started.
        if (harness != null) {
            harness.stop();
        }
    }

    @Test
    public void slideshowShowsOneLoadedTilePerServedImageAndATapOpensTheGalleryAtThatImage() throws Exception {
        harness = MediaScreens.launchWithMediaCategory(folder);
        Activity category = MediaScreens.openCategory(harness, "Media");

        GridView grid = MediaScreens.gridOf(category, GalleryGridAdapter.class);
        // Three laid-out children means every served image got a tile.
        assertEquals(3, grid.getChildCount());
        for (int i = 0; i < 3; i++) {
            // A BitmapDrawable in each tile shows the image was fetched and decoded, not just that
            // the tile was created.
            assertTrue("tile " + i + " shows its image", ((ImageView) grid.getChildAt(i)).getDrawable() instanceof BitmapDrawable);
        }
        List<String> paths = new ArrayList<>();
        for (ContentServer.Request request : harness.server().requests()) {
            paths.add(request.path);
        }
        // containsAll ignores order and any other requests; the full path list goes into the
        // failure message.
        assertTrue(paths.toString(), paths.containsAll(List.of("/media/harbor.png", "/media/bridge.png", "/media/market.png")));

        // Tapping tile 1 must open the gallery on the same image, so the shown page's title must
        // be the bridge's.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
        harness.runUntilRest();

        Activity gallery = harness.frontActivity();
        assertTrue(gallery instanceof ViewImageGalleryActivity);
        // shownPage returns the fragment that the pager hosts and has marked visible, which is the
        // page at the tapped image.
        ImageGalleryFragment page = (ImageGalleryFragment) MediaScreens.shownPage(gallery);
        assertEquals("The bridge", ((TextView) page.getView().findViewById(R.id.descriptionTitle)).getText().toString());
    }
}
