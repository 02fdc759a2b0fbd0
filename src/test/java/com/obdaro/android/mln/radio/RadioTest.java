package com.obdaro.android.mln.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.SubcategoryFragmentFactory;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.PreSignal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.ContentServer;

/** Radio (issue 8): the radio tab, the audio dashboard, article audio links and playlist resolution. */
@RunWith(AppTestRunner.class)
public class RadioTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> mPlayers = new ArrayList<>();
    private ContentServer mServer;
    private Category mCategory;
    private ServiceController<StreamingAudioService> mService;
    private StreamingAudioController mController;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = ContentServer.start(AppHarness.DATA_DIR, 0);
        mCategory = new Gson().fromJson(HttpRequest.get(mServer.base() + "/radio/category.json").body(), Category.class);
        // the stream the playlists name is what Robolectric's MediaPlayer plays
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
        // the application starts its image loader in the background
        waitFor(() -> ImageLoader.getInstance().isInited());
        // the audio service runs; binding to it connects its binder, as Android does for a running service
        Intent intent = new Intent(mApp, StreamingAudioService.class);
        mService = Robolectric.buildService(StreamingAudioService.class, intent).create();
        IBinder binder = mService.get().onBind(intent);
        mController = ((StreamingAudioService.AudioBinder) binder).getService();
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, StreamingAudioService.class), binder);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private String stream() {
        return mServer.base() + "/radio/live.mp3";
    }

    private Subcategory subcategory(String id) {
        for (Subcategory subcategory : mCategory.getSubcategories()) {
            if (subcategory.getId().equals(id)) {
                return subcategory;
            }
        }
        throw new AssertionError(id);
    }

    private Fragment show(Fragment fragment) {
        mActivity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return fragment;
    }

    /** Hands what the app started to the running audio service. */
    private void deliverStartedService() {
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(StreamingAudioService.class.getName(), started.getComponent().getClassName());
        mService.withIntent(started).startCommand(0, 1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    private boolean requested(String path) {
        for (ContentServer.Request request : mServer.requests()) {
            if (path.equals(request.path)) {
                return true;
            }
        }
        return false;
    }

    private String playingSource() {
        return shadowOf(mPlayers.get(mPlayers.size() - 1)).getDataSource().toString();
    }

    @Test
    public void radioTabResolvesServedPlsPlaylistAndPlaysItsStream() throws Exception {
        Fragment radio = show(SubcategoryFragmentFactory.createSubcategoryView(mActivity, "90", subcategory("901")));
        assertTrue(radio instanceof RadioFragment);
        deliverStartedService();

        radio.getView().findViewById(R.id.radio_control).performClick();
        waitFor(() -> mController.isPlaying());

        assertTrue(requested("/radio/station.pls"));
        assertEquals(DataSource.toDataSource(stream()).toString(), playingSource());
        assertEquals("901", mController.getCurrentStream().subCatId);
    }

    @Test
    public void dashboardPlayButtonPausesAndResumesTheController() throws Exception {
        Fragment dashboard = show(AudioDashboardFragment.newInstance());
        deliverStartedService();
        mController.playStream(new PlayableAudioEntry(mServer.base() + "/radio/station.pls", null, "Staff", "Morning show",
                subcategory("901")));
        waitFor(() -> mController.isPlaying());

        dashboard.getView().findViewById(R.id.playButton).performClick();
        idle();
        assertFalse(mController.isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mPlayers.get(mPlayers.size() - 1)).getState());

        dashboard.getView().findViewById(R.id.playButton).performClick();
        idle();
        assertTrue(mController.isPlaying());
    }

    @Test
    public void audioLinkInArticleStartsServiceWithArticleEntries() throws Exception {
        Article article = new Article();
        article.setTitle("Morning show");
        article.setMedia(ImmutableList.of(media(Article.MediaItem.MediaType.IMAGE, mServer.base() + "/start/images/blank.png"),
                media(Article.MediaItem.MediaType.AUDIO, mServer.base() + "/radio/station.pls")));

        OpenSignal signal = OpenSignal.create(PreSignal.create("mln://local/open?type=audio&index=0")).get();
        Optional<Intent> intent = signal.getIntent(mActivity, subcategory("901"), article, null);
        signal.handleIntent(mActivity, intent.get());
        deliverStartedService();
        waitFor(() -> mController.isPlaying());

        PlayableAudioEntry playing = mController.getCurrentStream();
        assertEquals(mServer.base() + "/radio/station.pls", playing.audioUrl);
        assertEquals(mServer.base() + "/start/images/blank.png", playing.imageUrl);
        assertEquals("Morning show", playing.title);
        assertEquals("90", playing.categoryId);
        assertFalse(mController.hasNext());
        assertEquals(DataSource.toDataSource(stream()).toString(), playingSource());
    }

    private static Article.MediaItem media(Article.MediaItem.MediaType type, String url) {
        Article.MediaEntry entry = new Article.MediaEntry();
        entry.setUrl(url);
        entry.setMediaClass(type);
        Article.MediaItem item = new Article.MediaItem();
        item.add(entry);
        return item;
    }

    @Test
    public void m3uNamingAnotherPlaylistIsFollowedToTheStream() throws Exception {
        List<String> urls = PlayableAudioEntries.getPlayableUrl(mApp, mServer.base() + "/radio/station.m3u")
                .get(10, TimeUnit.SECONDS);

        assertEquals(ImmutableList.of(stream()), urls);
        assertTrue(requested("/radio/nested.m3u"));
    }
}
