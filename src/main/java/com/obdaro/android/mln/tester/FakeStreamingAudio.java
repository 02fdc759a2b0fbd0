/*
 * Runs an unattended playback test over a fixed list of audio URLs and logs how many can be
 * brought online. The constructor builds the playlist and starts the chain. playNext picks the
 * next URL and asks PlayableAudioEntries for candidate URLs, prepareAudio turns the answer into
 * mResolved, and prepareNextResolved feeds candidates one at a time to the MediaPlayer. Player
 * callbacks and a 30-second watchdog then either count the stream as good and call playNext, or
 * move on to the next candidate; when candidates run out, the stream is logged as failed.
 * mWatchdog is non-null only while a prepareAsync is outstanding, and the listeners ignore events
 * that arrive while it is null.
 */
package com.obdaro.android.mln.tester;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.obdaro.android.mln.radio.PlayableAudioEntries;
import com.obdaro.android.mln.radio.PlayableAudioEntry;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Registers itself as all four listeners on every player that getNewMediaPlayer makes, so this one
 * object receives the prepared, completion, error and info events for whichever candidate is
 * current.
 */
public class FakeStreamingAudio implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener {

	private static final String TAG = FakeStreamingAudio.class.getSimpleName();
	private static final int WATCHDOG_MESSAGE = 3313;
	/**
	 * Seconds a candidate may spend between prepareAsync and onPrepared before the watchdog moves
	 * on; it is multiplied by 1000 for postDelayed.
	 */
	private static final int TIMEOUT_IN_SECS = 30;
	private static final int TIMEOUT_SUCCESS_IN_SECS = 10;
	/**
	 * Replaced rather than reused for each playlist entry, by getNewMediaPlayer.
	 */
	private MediaPlayer mPlayer = new MediaPlayer();
	/**
	 * Index into mPlaylist. It starts at -1 because playNext increments before reading, so the
	 * first call tests entry 0.
	 */
	private int mPlayIdx = -1;
	/**
	 * mResolved holds the candidate URLs for the current entry, tried in order, and mResolvedIdx
	 * points at the one being prepared; both are reset before each new list.
	 */
	private int mResolvedIdx = 0;
	private List<String> mResolved;
	/**
	 * Created on the constructing thread, so posted work and the watchdog run on that thread's
	 * looper.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Pending timeout runnable; it is set only while a candidate is preparing, and cleared on
	 * cancel or when it fires.
	 */
	private Runnable mWatchdog = null;
	private List<PlayableAudioEntry> mPlaylist;
	private int mSuccessCount = 0;
	private WeakReference<Context> wContext;
	/**
	 * Acquired in the constructor; released and nulled when playNext runs past the last entry.
	 */
	private WifiManager.WifiLock mWifiLock;
	/**
	 * Test inputs in playback order; each becomes one PlayableAudioEntry, and names ending in pls
	 * or m3u are also expanded locally by getPlayableUrl.
	 */
	private final static String[] urls = {
			"http://asx.abacast.com/wgh-wghfmaac-64.pls",
			"http://asx.abacast.com/wvbw-wvbwfmaac-64.pls",
			"http://asx.abacast.com/wvht-wvhtfmaac-64.pls",
			"http://asx.abacast.com/wvsp-wvspfmaac-64.pls",
			"http://audioplayer.wunderground.com/wxuser01/stlouis.mp3",
			"http://audioplayer.wunderground.com/wxuser02/Melbourne.mp3",
			"http://audioplayer.wunderground.com/wxuser03/manassas.mp3",
			"http://audioplayer.wunderground.com:80/wxuser01/stlouis.mp3",
			"http://audioplayer.wunderground.com:80/wxuser04/springfield",
			"http://audioplayer.wunderground.com:80/wxuser05/HNBL-QNCY.mp3",
			"http://audioplayer.wunderground.com:80/wxuser06/Branson.mp3",
			"http://backbonenetworks-wowza.streamguys.com/live/owh.stream/playlist.m3u8",
			"http://cmctv.ios.internapcdn.net/cmctv_vitalstream_com/live_1/CMCC/CMCC.m3u8",
			"http://cp5.shoutcheap.com:2199/tunein/kvue.pls",
			"http://crystalout.surfernetwork.com:8001/WBOP_MP3",
			"http://crystalout.surfernetwork.com:8001/WCJC_MP3",
			"http://crystalout.surfernetwork.com:8001/WCPV_MP3",
			"http://crystalout.surfernetwork.com:8001/WEAV-AM_MP3",
			"http://crystalout.surfernetwork.com:8001/WEZF_MP3",
			"http://crystalout.surfernetwork.com:8001/WSIG_MP3",
			"http://crystalout.surfernetwork.com:8001/WVTK_MP3",
			"http://crystalout.surfernetwork.com:8001/WXXC_MP3",
			"http://crystalout.surfernetwork.com:8001/WXZO_MP3",
			"http://crystalout.surfernetwork.com:8001/WZWZ_MP3",
			"http://den-a.plr.liquidcompass.net/pls/KSRVFMMP3.pls",
			"http://den-a.plr.liquidcompass.net/pls/KWYDFMMP3.pls",
			"http://listen.radionomy.com/abc-lounge",
			"http://listen64.radionomy.com/nashvilleedge",
			"http://listen64.radionomy.com:80/classichits931wnox",
			"http://listen64.radionomy.com:80/hot1045",
			"http://listen64.radionomy.com:80/nashvilleedge",
			"http://listen64.radionomy.com:80/thechristmasstation",
			"http://listen64.radionomy.com:80/ultimatehits",
			"http://master.streamonomy.com:80/RadioSausalito",
			"http://mubands.missouri.edu/sounds/01%20Fanfare_Waltz.mp3",
			"http://mubands.missouri.edu/sounds/03%20Tiger%20Rag.mp3",
			"http://mubands.missouri.edu/sounds/04%20Give%20A%20Cheer.mp3",
			"http://mubands.missouri.edu/sounds/05%20Alma%20Mater%20%28Instrumental%29.mp3",
			"http://mubands.missouri.edu/sounds/06%20Every%20True%20Son_Fight%20Tiger.mp3",
			"http://out1.cmn.icy.abacast.com/kxlg-kxlgfm-128",
			"http://playerservices.streamtheworld.com/pls/KBEZFM.pls",
			"http://playerservices.streamtheworld.com/pls/KBEZFMAAC.pls",
			"http://playerservices.streamtheworld.com/pls/KEZOFM.pls",
			"http://playerservices.streamtheworld.com/pls/KEZOFMAAC.pls",
			"http://playerservices.streamtheworld.com/pls/KFAQAM.pls",
			"http://playerservices.streamtheworld.com/pls/KFXJFM.pls",
			"http://playerservices.streamtheworld.com/pls/KFXJFMAAC.pls",
			"http://playerservices.streamtheworld.com/pls/KHTTFM.pls",
			"http://playerservices.streamtheworld.com/pls/KHTTFMAAC.pls",
			"http://playerservices.streamtheworld.com/pls/KICTFM.pls",
			"http://playerservices.streamtheworld.com/pls/KICTFMAAC.pls",
			"http://playerservices.streamtheworld.com/pls/KINFAM.pls",
			"http://playerservices.streamtheworld.com/pls/KJOTFM.pls",
			"http://playerservices.streamtheworld.com/pls/KJOTFMAAC.pls",
			"http://playerservices.streamtheworld.com/pls/KKCDFM.pls",
			"http://playerservices.streamtheworld.com/pls/KKCDFMAAC.pls",
			"http://playerservices.streamtheworld.com/pls/KMXZFM.pls",
			"http://playerservices.streamtheworld.com/pls/KMXZFMAAC.pls",
			"http://playerservices.streamtheworld.com/pls/KQCHFM.pls",
			"http://playerservices.streamtheworld.com/pls/KQCHFMAAC.pls",
			"http://playerservices.streamtheworld.com/pls/KQTHFM.pls",
			"http://playerservices.streamtheworld.com/pls/KQTHFMAAC.pls",
			"http://playerservices.streamtheworld.com/pls/KQXRFM.pls",
			"http://playerservices.streamtheworld.com/pls/KQXRFMAAC.pls",
			"http://playerservices.streamtheworld.com/pls/KRVBFM.pls",
			"http://playerservices.streamtheworld.com/pls/KRVBFMAAC.pls",
			"http://playerservices.streamtheworld.com/pls/KSGFFM.pls",
			"http://playerservices.streamtheworld.com/pls/KSGFFMAAC.pls",
			"http://playerservices.streamtheworld.com/pls/KSPWFM.pls",
			"http://playerservices.streamtheworld.com/pls/KSPWFMAAC.pls",
			"http://playerservices.streamtheworld.com/pls/KSRZFM.pls",
			"http://playerservices.streamtheworld.com/pls/KSRZFMAAC.pls",
			"http://playerservices.streamtheworld.com/pls/KTGVFM.pls",
			"http://playerservices.streamtheworld.com/pls/KTGVFMAAC.pls",
			"http://playerservices.streamtheworld.com/pls/KTHIFM.pls",
			"http://playerservices.streamtheworld.com/pls/KTHIFMAAC.pls",
			"http://playerservices.streamtheworld.com/pls/KVOOFMAAC.pls",
			"http://playerservices.streamtheworld.com/pls/KXLTFMAAC.pls",
			"http://playerservices.streamtheworld.com/pls/KYQQFM.pls",
			"http://playerservices.streamtheworld.com/pls/KYQQFMAAC.pls",
			"http://playerservices.streamtheworld.com/pls/Radio_BDC.pls",
			"http://playerservices.streamtheworld.com/pls/TNTEHD.pls",
			"http://playerservices.streamtheworld.com/pls/TNTEHDAAC.pls",
			"http://playerservices.streamtheworld.com/pls/WCYQFM.pls",
			"http://playerservices.streamtheworld.com/pls/WCYQFMAAC.pls",
			"http://playerservices.streamtheworld.com/pls/WTMJAM.pls",
			"http://playerservices.streamtheworld.com/pls/WTMJAMAAC.pls",
			"http://playerservices.streamtheworld.com/pls/wlwkfm.pls",
			"http://playerservices.streamtheworld.com/pls/wwstFM.pls",
			"http://playerservices.streamtheworld.com/pls/wwstFMAAC.pls",
			"http://provisioning.streamtheworld.com/pls/KCYYFM.pls",
			"http://provisioning.streamtheworld.com/pls/KEZOFMAAC.pls",
			"http://provisioning.streamtheworld.com/pls/KFDIFM.pls",
			"http://provisioning.streamtheworld.com/pls/KFDIFMAAC.pls",
			"http://provisioning.streamtheworld.com/pls/KJOTFM.pls",
			"http://provisioning.streamtheworld.com/pls/KJOTFMAAC.pls",
			"http://provisioning.streamtheworld.com/pls/KKCDFMAAC.pls",
			"http://provisioning.streamtheworld.com/pls/KQCHFMAAC.pls",
			"http://provisioning.streamtheworld.com/pls/KQXRFM.pls",
			"http://provisioning.streamtheworld.com/pls/KQXRFMAAC.pls",
			"http://provisioning.streamtheworld.com/pls/KRVBFM.pls",
			"http://provisioning.streamtheworld.com/pls/KRVBFMAAC.pls",
			"http://provisioning.streamtheworld.com/pls/KRVIFMAAC.pls",
			"http://provisioning.streamtheworld.com/pls/KSRZFMAAC.pls",
			"http://provisioning.streamtheworld.com/pls/KTHIFM.pls",
			"http://provisioning.streamtheworld.com/pls/KTHIFMAAC.pls",
			"http://provisioning.streamtheworld.com/pls/KTTSFM.pls",
			"http://provisioning.streamtheworld.com/pls/WLWKFMAAC.pls",
			"http://provisioning.streamtheworld.com/pls/WOKV.pls",
			"http://provisioning.streamtheworld.com/pls/WTMJAMAAC.pls",
			"http://provisioning.streamtheworld.com/pls/WVNOFMAAC.pls",
			"http://relay.radioreference.com:80/459982936",
			"http://relay.radioreference.com:80/948758156",
			"http://relay.radioreference.com:80/nm_albuquerque",
			"http://relay.radioreference.com:80/sd_minnehaha",
			"http://somafm.com/groovesalad.pls",
			"http://srv6.karadio.biz:11405/listen.pls",
			"http://streaming302.radionomy.com:80/DeepEnd",
			"http://streaming302.radionomy.com:80/ksom",
			"http://vpr.streamguys.net/vpr96.mp3",
			"http://www.bands.af.mil/shared/media/av/audio/Air%20Force%20Song%20Choral.mp3",
			"http://www.bands.af.mil/shared/media/av/audio/TheStarSpangledBannerinstrumental.mp3",
			"http://www.bands.af.mil/shared/media/av/audio/USAFB_AmericatheBeautiful.mp3",
			"http://www.bands.af.mil/shared/media/av/audio/USAFB_Reveille.mp3",
			"http://www.bands.af.mil/shared/media/av/audio/USAFB_Taps.mp3",
			"http://www.bands.af.mil/shared/media/av/audio/USAFB_ThePledgeofAllegiance.mp3",
			"http://www.bands.af.mil/shared/media/av/audio/USAFB_TotheColor.mp3",
			"rtsp://backbonenetworks-wowza.streamguys.com/live/herald.stream", };

	public FakeStreamingAudio(Context context,
			final NotificationManager notificationManager) {
		wContext = new WeakReference<Context>(context);
		ImmutableList.Builder<PlayableAudioEntry> builder = ImmutableList
				.builder();

		WifiManager wMgr = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// A full-mode Wi-Fi lock keeps the radio up for the whole run.
		mWifiLock = wMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "my_lock");
		mWifiLock.acquire();

		for (String url : urls) {
			// The filename keeps its leading slash: for a URL ending in /a.pls, idx points at that
			// slash and substring gives /a.pls.
			final int idx = url.lastIndexOf("/");
			final String filename = url.substring(idx);
			builder.add(new PlayableAudioEntry(url, null, url, filename, null,
					null, null, null));
		}

		mPlaylist = builder.build();

		// Starts the chain at once; everything after this is driven by callbacks and posted
		// runnables.
		playNext();
	}

	/**
	 * Throws IllegalStateException if a watchdog is already pending, which enforces a single
	 * outstanding timeout; the previous one must be cancelled or must have fired.
	 */
	private void postWatchdog(long delay, Runnable toRun) {
		Preconditions.checkState(
				mWatchdog == null,
				"Attempting to post watchdog when one already exists"
						+ mWatchdog);
		mWatchdog = toRun;
		mHandler.postDelayed(mWatchdog, delay);
	}

	/**
	 * The reverse check: cancelling when nothing is pending throws, which is why each listener
	 * tests mWatchdog for null before calling this.
	 */
	private void cancelWatchdog() {
		Preconditions.checkState(mWatchdog != null,
				"Attempting to cancel a watchdog that hasn't been posted");
		mHandler.removeCallbacks(mWatchdog);
		mWatchdog = null;
	}

	/**
	 * Releases the old player if there is one, then builds a fresh one wired to this object's
	 * listeners.
	 */
	private void getNewMediaPlayer() {
		if (mPlayer != null) {
			Log.d(TAG, "mPlayer.release();");
			mPlayer.release();
			mPlayer = null;
		}
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnInfoListener(this);

		final Context context = wContext.get()
				.getApplicationContext();

		// PARTIAL_WAKE_LOCK keeps the CPU running while the player plays, even with the screen
		// off.
		mPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
	}

	public void playNext() {
		++mPlayIdx;
		// Past the end, mPlayIdx equals the playlist size, which is the number of tests run. The
		// totals are logged, the Wi-Fi lock is released, and nothing further is scheduled, so the
		// run ends here.
		if (mPlayIdx >= mPlaylist.size()) {
			Log.e(TAG,
					String.format(
							"No more audio streams to test out %d tests run, %d were successful",
							mPlayIdx, mSuccessCount));
			mWifiLock.release();
			mWifiLock = null;
			return;
		}

		Log.d(TAG, "mPlayer.release();");
		mPlayer.release();

		getNewMediaPlayer();

		// Drops the previous entry's candidates; prepareAudio sets the new ones once resolution
		// finishes.
		mResolved = null;
		mResolvedIdx = -1;

		PlayableAudioEntry newPlayable = mPlaylist.get(mPlayIdx);
		Log.w(TAG, "PlayNext called for " + newPlayable.audioUrl);

		// Resolves the entry's URL into candidate URLs asynchronously; exactly one of the two
		// callbacks below continues the chain.
		ListenableFuture<List<String>> loadFuture = PlayableAudioEntries
				.getPlayableUrl(wContext.get(), newPlayable.audioUrl);
		Futures.addCallback(loadFuture, new FutureCallback<List<String>>() {
			@Override
			public void onSuccess(List<String> result) {
				Log.e(TAG, "Resolved " + result);
				// Also expands pls or m3u locally, with a blocking network read on the thread that
				// delivers this callback, and appends that result last. The list that reaches
				// prepareAudio is therefore never empty on this path.
				String oldPlayable = getPlayableUrl(getCurrentStream());
				ImmutableList.Builder<String> builder = ImmutableList.builder();
				builder.addAll(result);
				builder.add(oldPlayable);
				final List<String> pass_result = builder.build();
				// Hands the list to mHandler so that preparation happens on the handler's thread
				// rather than the callback's.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						prepareAudio(pass_result);
					}
				});
			}

			@Override
			public void onFailure(Throwable t) {
				Log.i(TAG, "URL parser failed to resolve anything from URL");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Passing null makes prepareAudio fall back to the entry's own URL as the
						// only candidate.
						prepareAudio(null);
					}
				});
			}
		});
	}

	/**
	 * Example: result [a, b] with current stream c gives [a, b, c], while result [c, d] gives [c,
	 * d]. Only element 0 is compared, so a copy of c elsewhere in result does not stop c from
	 * being appended.
	 */
	public void prepareAudio(List<String> result) {
		ImmutableList.Builder<String> listBuilder = ImmutableList.builder();
		if (result == null || result.isEmpty()) {
			listBuilder.add(getCurrentStream());
		} else {
			listBuilder.addAll(result);
			if (!result.get(0).equals(getCurrentStream())) {
				listBuilder.add(getCurrentStream());
			}
		}
		mResolved = listBuilder.build();
		// Reset so that the increment in prepareNextResolved starts at 0.
		mResolvedIdx = -1;

		prepareNextResolved();
	}

	/**
	 * Moves to the next candidate and starts preparing it, or, when none remain, logs the entry as
	 * failed and goes to playNext. It runs first from prepareAudio and again after errors, early
	 * completions, finite durations and timeouts.
	 */
	public void prepareNextResolved() {
		++mResolvedIdx;

		Log.d(TAG, "mPlayer.reset();");
		// reset returns the player to idle, the only state in which setDataSource is accepted,
		// whether the previous candidate was prepared, started or failed.
		mPlayer.reset();
		Log.d(TAG, "mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);");
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		final Map<String, String> headers = new LinkedHashMap<String, String>(1);
		final Context context = wContext.get();
		// Skips candidates whose setDataSource throws IOException; other exceptions are not
		// caught. The loop leaves mResolvedIdx either on the accepted candidate or equal to the
		// size.
		while (mResolvedIdx < mResolved.size()) {
			try {
				final Uri sourceUri = Uri.parse(mResolved.get(mResolvedIdx));
				Log.d(TAG,
						String.format(
								"mPlayer.setDataSource(getCurrentResolved(context, %s, %s));",
								sourceUri, headers));
				mPlayer.setDataSource(context, sourceUri, headers);
				break;
			} catch (IOException e) {
				// Logged before the increment, so it names the candidate that failed.
				Log.e(TAG, "setDataSource hit IO Error on "
						+ getCurrentResolved());
				++mResolvedIdx;
			}
		}
		// Example: with 3 candidates and two IOExceptions, the index ends at 2 and that candidate
		// is prepared; with three failures it ends at 3 and the else branch runs.
		if (mResolvedIdx < mResolved.size()) {
			Log.i(TAG, String.format("---> Preparing %s", getCurrentResolved()));
			Log.d(TAG, "mPlayer.prepareAsync();");
			mPlayer.prepareAsync();
			// Timeout of TIMEOUT_IN_SECS * 1000 = 30000 ms. The runnable clears mWatchdog itself,
			// so no cancel is needed, and later listener events for this attempt are ignored.
			postWatchdog(TIMEOUT_IN_SECS * 1000, new Runnable() {
				@Override
				public void run() {
					mWatchdog = null;
					checkStopPreparing();
				}
			});
		} else {
			markStreamFailures();
			playNext();
		}
	}

	/**
	 * Reached only from the watchdog runnable; it defers prepareNextResolved to a later handler
	 * turn instead of calling it inside the runnable.
	 */
	private void checkStopPreparing() {
		Log.e(TAG, String.format("Unable to play after %d seconds %s (%s)",
				TIMEOUT_IN_SECS, getCurrentStream(), getCurrentResolved()));
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				prepareNextResolved();
			}
		});
	}

	// MediaPlayer.OnCompletionListener start
	// Called when the end of a media source has been reached during playback.
	@Override
	public void onCompletion(MediaPlayer mp) {
		// A null watchdog means no prepare is pending, because it succeeded, timed out or was
		// abandoned, so the event is ignored.
		if (mWatchdog == null) {
			return;
		}
		cancelWatchdog();
		// Completing while still preparing means the source ended early, so the next candidate is
		// tried.
		markResolvedFailure("Stream completed, possible chunk error");
		prepareNextResolved();
	}

	// MediaPlayer.OnCompletionListener end

	public String getCurrentStream() {
		// Valid once playNext has moved to an in-range entry.
		return mPlaylist.get(mPlayIdx).audioUrl;
	}

	public String getCurrentResolved() {
		// Position is printed 1-based: mResolvedIdx 0 of 3 prints resolved[1/3]. mResolved must be
		// set and the index must be in range.
		return String.format("resolved[%d/%d] = %s", mResolvedIdx + 1,
				mResolved.size(), mResolved.get(mResolvedIdx));
	}

	// MediaPlayer.OnErrorListener start
	// Called to indicate an error.
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Same guard as onCompletion. Returning true marks the error as handled, so MediaPlayer
		// does not follow it with onCompletion.
		if (mWatchdog == null) {
			return true;
		}
		cancelWatchdog();
		markResolvedFailure(String.format(
				"onError with what=%d and extra=%d", what, extra));
		prepareNextResolved();
		return true;
	}

	// MediaPlayer.OnErrorListener end

	// MediaPlayer.OnInfoListener start
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.i(TAG, String.format("INFO MESSAGE : %d %d", what, extra));
		// Returns false because info events are only logged, not handled.
		return false;
	}

	// MediaPlayer.OnInfoListener end

	// MediaPlayer.OnPreparedListener start
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Ignored unless a prepare is pending; the watchdog is cancelled before any outcome is
		// decided.
		if (mWatchdog == null) {
			return;
		}
		cancelWatchdog();
		Log.i(TAG,
				String.format(
						"---> OnPrepared called, stream is now online (duration = %d)",
						mPlayer.getDuration()));
		Log.d(TAG, "mPlayer.start();");
		// Playback starts before the duration is checked.
		mPlayer.start();
		// No known duration (0 or less) counts as success and moves to the next playlist entry. A
		// positive duration, such as 180000 ms, is logged as a failure for this candidate, and the
		// next one is tried.
		if (mPlayer.getDuration() <= 0) {
			markStreamSuccess();
			playNext();
		} else {
			markResolvedFailure("Stream is playing with a duration, potential chunk failure");
			prepareNextResolved();
		}
	}

	// MediaPlayer.OnPreparedListener end

	private void markResolvedFailure(String reason) {
		Log.w(TAG, String.format(
				"     Failed to play resolved stream %s (%s)", reason,
				getCurrentResolved()));
	}

	/**
	 * Only logs; the good count is unchanged, and mPlayIdx + 1 shows the entry position 1-based.
	 */
	private void markStreamFailures() {
		Log.w(TAG,
				String.format("STREAM FAILED !! [%d/%d tested, %d good] %s",
						mPlayIdx + 1, mPlaylist.size(), mSuccessCount,
						getCurrentStream()));

	}

	private void markStreamSuccess() {
		// Incremented before logging, so the printed good count includes this stream.
		++mSuccessCount;
		Log.w(TAG,
				String.format(
						"STREAM SUCCESS !! [%d/%d tested, %d good] %s (%s)",
						mPlayIdx + 1, mPlaylist.size(), mSuccessCount,
						getCurrentStream(), getCurrentResolved()));

	}

	/**
	 * Checks if url is a pls or m3u file, and then attempts to read the url out
	 * of it. This can take a while to query and read its connection. Returns
	 * the given url if nothing could be read out of it.
	 *
	 * @return the url found inside the given url if audioStream is a pls or m3u file.
	 */
	private String getPlayableUrl(final String audioStream) {
		// The branch is chosen by suffix alone: pls, then m3u, otherwise the input is returned
		// unchanged. A name ending in m3u8 takes the last branch.
		String targetStream = audioStream;
		if (audioStream.endsWith("pls")) {
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(audioStream);
				urlConnection = (HttpURLConnection) url.openConnection();
				String type = urlConnection.getContentType();
				// In the pls branch the response content type must also start with audio/x-scpls;
				// any other or missing type keeps the input URL.
				if (type != null && type.startsWith("audio/x-scpls")) {
					Log.i(TAG, "The initial url pointed to pls type: " + type);
					String plsText = IOUtils.toString(new BufferedInputStream(
							urlConnection.getInputStream()));
					// Matches the first line of the form File<digits>=<no whitespace>, with
					// MULTILINE so that ^ and $ match per line. Example: a body line File1=abc
					// yields abc, and later File lines are ignored.
					Pattern p = Pattern.compile("^File[\\d]*=([\\S]*)$",
							Pattern.MULTILINE);
					Matcher m = p.matcher(plsText);
					if (m.find()) {
						// groupCount reports the pattern's groups, which is 1 here, so a
						// successful find always yields group 1.
						if (m.groupCount() > 0) {
							targetStream = m.group(1);
						}
					} else {
						Log.i(TAG, "Found bad pls: " + plsText);
					}
				} else {
					Log.i(TAG, "The initial url pointed to non-pls: " + type);
				}
			} catch (IOException except) {
				// targetStream still holds the input, so callers get the original URL back after
				// an IOException.
				Log.e(TAG, "Error starting to stream audio.", except);
				except.printStackTrace();
			} finally {
				// The disconnect runs on every path, including failures after the connection
				// opened.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		} else if (audioStream.endsWith("m3u")) {
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(audioStream);
				// Unlike the pls branch, the content type is not checked here.
				urlConnection = (HttpURLConnection) url.openConnection();
				String plsText = IOUtils.toString(new BufferedInputStream(
						urlConnection.getInputStream()));
				// Takes the first line that begins with http, whole, as the target.
				Pattern p = Pattern.compile("^(http.*)$", Pattern.MULTILINE);
				Matcher m = p.matcher(plsText);
				if (m.find()) {
					if (m.groupCount() > 0) {
						targetStream = m.group(1);
					}
				} else {
					Log.i(TAG, "Found bad m3u: " + plsText);
				}
			} catch (IOException except) {
				Log.e(TAG, "Error starting to stream audio.", except);
				except.printStackTrace();
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		} else {
			Log.i(TAG, "The initial url pointed to non-pls,non-m3u");
		}
		return targetStream;
	}
}
