/*
 * Checks the live-stream page of the media category that MediaScreens builds. The page must be a
 * VideoFragment whose VideoView points at the stub server's playlist; the action button starts
 * playback, and paging away stops it. The harness is created inside the test, so tearDown stops it
 * only when it was assigned.
 */
package com.obdaro.android.mln.categoryviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.VideoView;

import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.MediaScreens;
import com.obdaro.android.mln.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class VideoFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHarness harness;

    @After
    public void tearDown() {
        // Null when the launch in the test threw before the harness was assigned.
        if (harness != null) {
            harness.stop();
        }
    }

    @Test
    public void liveStreamPageLoadsItsPlaylistPlaysFromTheControllerAndPausesWhenPagedAway() throws Exception {
        harness = MediaScreens.launchWithMediaCategory(folder);
        Activity category = MediaScreens.openCategory(harness, "Media");
        ViewPager pager = (ViewPager) category.findViewById(R.id.pager);
        // Page 2 of the media category is the live stream; the test later pages away to page 1.
        pager.setCurrentItem(2);
        harness.runUntilRest();

        Fragment page = MediaScreens.shownPage(category);
        assertEquals(VideoFragment.class, page.getClass());
        VideoView video = (VideoView) page.getView().findViewById(R.id.videoView);
        // The expected URI is built from the server's base address, so it follows whatever port
        // the stub got.
        assertEquals(harness.server().base() + "/media/live.m3u8", shadowOf(video).getVideoURIString());
        page.getView().findViewById(R.id.actionButton).performClick();
        assertTrue(video.isPlaying());

        pager.setCurrentItem(1);
        harness.runUntilRest();
        // runUntilRest lets the page change reach the fragment before playback is checked.
        assertFalse(video.isPlaying());
    }
}
