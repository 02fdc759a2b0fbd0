/*
 * Checks the video viewer opened from the Media category. Each test launches a harness holding a
 * media category, moves to the second pager page, clicks the single grid item and expects
 * MediaViewerActivity in front. One test checks the URI and title given to the VideoView and that
 * the action button toggles play and pause. The other fires the player's error listener and
 * expects only the error message to be visible. The harness is kept in a field so the @After can
 * stop it.
 */
package com.obdaro.android.mln.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.MediaScreens;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.MultiGalleryGridAdapter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowVideoView;

import java.util.List;

@RunWith(AppTestRunner.class)
public class MediaViewerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Stays null if launching fails, which is why tearDown checks it.
     */
    private AppHarness harness;

    @After
    public void tearDown() {
        if (harness != null) {
            harness.stop();
        }
    }

    @Test
    public void videoItemPlaysItsMostCompatibleEntryAndTheControllerPlaysAndPausesIt() throws Exception {
        harness = MediaScreens.launchWithMediaCategory(folder);
        Activity viewer = openVideo(MediaScreens.openCategory(harness, "Media"));
        assertEquals(MediaViewerActivity.class, viewer.getClass());
        VideoView video = (VideoView) viewer.findViewById(R.id.videoView);
        ShadowVideoView player = shadowOf(video);
        // The expected URL is built from the running stub server's base, so the item must point at
        // the server's media path.
        assertEquals(harness.server().base() + "/media/council.mp4", player.getVideoURIString());
        assertEquals("Council meeting", ((TextView) viewer.findViewById(R.id.videoTitle)).getText().toString());

        // The same button toggles: the first click starts playback, the second pauses it, which
        // the shadow records as the PAUSE state.
        viewer.findViewById(R.id.actionButton).performClick();
        assertTrue(video.isPlaying());
        viewer.findViewById(R.id.actionButton).performClick();
        assertFalse(video.isPlaying());
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
    }

    @Test
    public void playbackErrorReplacesThePlayerWithTheErrorMessage() throws Exception {
        harness = MediaScreens.launchWithMediaCategory(folder);
        Activity viewer = openVideo(MediaScreens.openCategory(harness, "Media"));
        VideoView video = (VideoView) viewer.findViewById(R.id.videoView);

        // Calls the registered error listener directly with a null player to simulate a failed
        // playback; no real MediaPlayer exists under the shadow.
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        assertFalse(video.isShown());
        // Only the error message may remain visible inside the video layout once the player is
        // hidden.
        assertEquals(List.of(viewer.getString(R.string.video_error_message)), AppHarness.visibleTexts(viewer.findViewById(R.id.videoLayout)));
    }

    /**
     * Moves the category's pager to page 1, the second page, and runs the harness to rest so that
     * page's grid exists. It requires exactly one grid child and clicks it at position 0, then
     * runs to rest again so the started activity is the front one.
     */
    private Activity openVideo(Activity category) throws Exception {
        ((ViewPager) category.findViewById(R.id.pager)).setCurrentItem(1);
        harness.runUntilRest();
        GridView grid = MediaScreens.gridOf(category, MultiGalleryGridAdapter.class);
        assertEquals(1, grid.getChildCount());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        harness.runUntilRest();
        return harness.frontActivity();
    }
}
