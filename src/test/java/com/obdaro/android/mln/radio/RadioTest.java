/*
 * Plays the radio through the app's StreamingAudioService, with Robolectric's MediaPlayer shadow
 * standing behind the real player. setUp registers media info for the served stream URL so a
 * player given that source can start. It also records every player created, launches the app and
 * opens the Listen and Share category. Playback steps finish asynchronously, so waitFor polls a
 * condition while idling the main looper, and controller binds to the already running service.
 * playing() and player() always inspect the newest player. The tests cover .pls and nested .m3u
 * resolution, the play button under audio ducking, the notification after leaving the app, and
 * building audio entries from article media.
 */
package com.obdaro.android.mln.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.obdaro.android.mln.AppHarness;
import com.obdaro.android.mln.AppTestRunner;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.SubcategoryPagerAdapter;
import com.obdaro.android.mln.categoryviewer.SubcategoryViewPager;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.data.Article;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.PreSignal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Radio: the radio tab, the audio dashboard and its notification, article audio links and playlist resolution. */
@RunWith(AppTestRunner.class)
public class RadioTest {
    /**
     * Used for system services and for binding to the audio service.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in creation order, so the last element is always the newest
     * player.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();
    private AppHarness mHarness;
    private Activity mCategory;

    /** Opens the front page's "Listen and Share" tile: its first tab is the radio. */
    @Before
    public void setUp() throws Exception {
        mHarness = AppHarness.withServer();
        // the stream the playlists name is what Robolectric's MediaPlayer plays
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
        mHarness.launch();
        mHarness.tap("Listen and Share");
        mCategory = mHarness.frontActivity();
        assertTrue(String.valueOf(mCategory), mCategory instanceof ViewCategoryActivity);
    }

    @After
    public void tearDown() {
        mHarness.stop();
    }

    private String stream() {
        return mHarness.server().base() + "/radio/live.mp3";
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Uses a ten-second wall-clock deadline. Each loop idles the main looper so posted
        // callbacks run, then sleeps 20 ms so background work can progress. Once the deadline
        // passes, the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private boolean requested(String path) {
        return mHarness.server().requests().stream().anyMatch(request -> path.equals(request.path));
    }

    private ShadowMediaPlayer player() {
        // Throws when no player exists yet, so callers either go through playing(), which checks
        // for an empty list, or wait first.
        return shadowOf(mPlayers.get(mPlayers.size() - 1));
    }

    private boolean playing() {
        return !mPlayers.isEmpty() && player().getState() == ShadowMediaPlayer.State.STARTED;
    }

    /** The audio service's controller, as a client that binds to the running service gets it. */
    private StreamingAudioController controller() throws Exception {
        // A one-element array lets the anonymous connection hand the controller back. The bind
        // uses flags 0, which do not create the service, so it must already be running.
        final StreamingAudioController[] bound = new StreamingAudioController[1];
        mApp.bindService(new Intent(mApp, StreamingAudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((StreamingAudioService.AudioBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        waitFor(() -> bound[0] != null);
        return bound[0];
    }

    private void playTheRadio() throws Exception {
        // Clicking the radio control starts playback asynchronously; the wait ends once the newest
        // player reaches STARTED.
        mCategory.findViewById(R.id.radio_control).performClick();
        waitFor(this::playing);
        mHarness.runUntilRest();
    }

    @Test
    public void radioTabResolvesServedPlsPlaylistAndPlaysItsStream() throws Exception {
        playTheRadio();

        assertTrue(requested("/radio/station.pls"));
        // The player must hold the stream named inside the playlist, not the playlist URL; the
        // data sources are compared by their string forms.
        assertEquals(DataSource.toDataSource(stream()).toString(), player().getDataSource().toString());
        assertEquals("901", controller().getCurrentStream().subCatId);
    }

    @Test
    public void dashboardPlayButtonPausesAndResumesTheStream() throws Exception {
        playTheRadio();

        mCategory.findViewById(R.id.playButton).performClick();
        mHarness.runUntilRest();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());

        mCategory.findViewById(R.id.playButton).performClick();
        mHarness.runUntilRest();
        assertTrue(playing());

        // another app ducks the stream (a navigation prompt); the button still pauses it
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        // Delivers a transient, duckable focus loss to the listener of the app's last focus
        // request, as the system would.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        mCategory.findViewById(R.id.playButton).performClick();
        mHarness.runUntilRest();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
    }

    @Test
    public void backFromThePlayingRadioReachesTheFrontPageAndLeavingTheAppNotifiesAPauseButton() throws Exception {
        playTheRadio();

        mCategory.onBackPressed(); // closes the audio dashboard
        // Runs the pending main-thread work so the dashboard has closed before the second back
        // press.
        shadowOf(Looper.getMainLooper()).idle();
        mCategory.onBackPressed();
        mHarness.runUntilRest();
        assertTrue(String.valueOf(mHarness.frontActivity()), mHarness.frontActivity() instanceof FrontPageActivity);
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is expected while the app is still in front.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Leaving the app with the stream playing posts the notification; get(0) takes it as the
        // first one posted.
        mHarness.leave();
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(playing());
        // Inflates the notification's RemoteViews and clicks its play button, which must pause the
        // stream even though no activity is in front.
        notification.contentView.apply(mApp, null).findViewById(R.id.playButton).performClick();
        mHarness.runUntilRest();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
    }

    @Test
    public void audioLinkInArticleStartsServiceWithArticleEntries() throws Exception {
        Article article = new Article();
        article.setTitle("Morning show");
        String image = mHarness.server().base() + "/start/images/blank.png";
        String playlist = mHarness.server().base() + "/radio/station.pls";
        article.setMedia(ImmutableList.of(media(Article.MediaItem.MediaType.IMAGE, image),
                media(Article.MediaItem.MediaType.AUDIO, playlist)));

        // The expected entry below pairs the playlist's audio URL with the image from the item
        // before it in the article's media list.
        OpenSignal signal = OpenSignal.create(PreSignal.create("mln://local/open?type=audio&index=0")).get();
        // getIntent yields an Optional, and get() throws if the signal produced no intent.
        Optional<Intent> intent = signal.getIntent(mCategory, radioSubcategory(), article, null);
        signal.handleIntent(mCategory, intent.get());
        mHarness.runUntilRest();
        waitFor(this::playing);

        StreamingAudioController controller = controller();
        PlayableAudioEntry playing = controller.getCurrentStream();
        assertEquals(playlist, playing.audioUrl);
        assertEquals(image, playing.imageUrl);
        assertEquals("Morning show", playing.title);
        assertEquals("90", playing.categoryId);
        // The article has only one audio item, so the controller has no next entry.
        assertFalse(controller.hasNext());
        assertEquals(DataSource.toDataSource(stream()).toString(), player().getDataSource().toString());
    }

    @Test
    public void audioBeforeAMediaItemWithoutEntryIsStillPlayable() throws Exception {
        String playlist = mHarness.server().base() + "/radio/station.pls";
        // A trailing media item with no entries must not drop the audio item before it, so exactly
        // one entry results.
        List<PlayableAudioEntry> entries = PlayableAudioEntries.parseFromMediaItems(radioSubcategory(), "Morning show", null,
                ImmutableList.of(media(Article.MediaItem.MediaType.AUDIO, playlist), new Article.MediaItem()));

        assertEquals(1, entries.size());
        assertEquals(playlist, entries.get(0).audioUrl);
    }

    private Subcategory radioSubcategory() {
        SubcategoryViewPager pager = (SubcategoryViewPager) mCategory.findViewById(R.id.pager);
        return ((SubcategoryPagerAdapter) pager.getAdapter()).getSubcategory(pager.getCurrentItem());
    }

    /**
     * Builds a media item holding a single entry of the given type and URL.
     */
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
        // getPlayableUrl returns a future, and the test waits at most ten seconds for it. The
        // request to nested.m3u proves the outer playlist was followed to the nested one before
        // reaching the stream.
        List<String> urls = PlayableAudioEntries.getPlayableUrl(mApp, mHarness.server().base() + "/radio/station.m3u")
                .get(10, TimeUnit.SECONDS);

        assertEquals(ImmutableList.of(stream()), urls);
        assertTrue(requested("/radio/nested.m3u"));
    }
}
