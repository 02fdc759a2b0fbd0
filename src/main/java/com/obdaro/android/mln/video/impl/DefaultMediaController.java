/*
 * Shows a video control overlay with a top bar (title, share, close) and a bottom bar (play/pause,
 * seek bar, time labels) above a VideoView, and passes player events on to a PlaybackListener.
 * attachToComponents must run before setPlayableUrl, which throws otherwise. The VideoView and
 * listener are held only through weak references, so each use checks them for null. mHandler
 * slides the bars in and out through SHOW and FADE_OUT messages. UpdateRunnable reposts itself
 * each second while playing to refresh the labels and seek bar and to record currentPosition,
 * which onSaveInstanceState stores with the url, title and playing flag for onRestoreInstanceState
 * to reload.
 */
package com.obdaro.android.mln.video.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.obdaro.android.mln.R;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class DefaultMediaController extends MediaController implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

	private static final String TAG = DefaultMediaController.class.getSimpleName();

	/**
	 * Message codes for mHandler: FADE_OUT hides both bars and SHOW shows them.
	 */
	private static final int FADE_OUT = 1;
	private static final int SHOW = 2;

	/**
	 * Both references start out wrapping null, so get() returns null until attachToComponents
	 * replaces them.
	 */
	private WeakReference<VideoView> wVideoView = new WeakReference<VideoView>(null);
	private WeakReference<PlaybackListener> wListener = new WeakReference<PlaybackListener>(null);
	/**
	 * Set by attachToComponents; setPlayableUrl throws while it is still false.
	 */
	private boolean isAttached = false;

	// UI components
	private ViewGroup topBarLayout = null;
	private ViewGroup bottomBarLayout = null;
	private TextView videoTitle = null;
	private ImageView actionButton = null;
	private TextView videoElapsedTime = null;
	private TextView videoRemainingTime = null;
	private SeekBar seekBar = null;
	private ImageView shareButton = null;
	private ImageView closeButton = null;
	/**
	 * Last url given to setPlayableUrl, compared there to skip reloading the same url, and written
	 * into SavedState.
	 */
	private String mUrl;
	private String mTitle;

	// View state
	private int currentPosition = 0;
	/**
	 * Shared by mFormatter; stringForTime clears it before each format so the result holds a
	 * single time.
	 */
	private StringBuilder mFormatBuilder = new StringBuilder();
	private Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
	private UpdateRunnable mUpdateRunnable = null;
	private VideoControllerHandler mHandler = null;
	private Animation mSlideInBotAni = null;
	private Animation mSlideOutBotAni = null;
	private Animation mSlideInTopAni = null;
	private Animation mSlideOutTopAni = null;

	public DefaultMediaController(Context context) {
		super(context);
		init();
	}

	/**
	 * Reaches the controller only through a weak reference, so a queued message for a controller
	 * that is gone does nothing.
	 */
	private static class VideoControllerHandler extends Handler {

		WeakReference<DefaultMediaController> wController = null;

		public VideoControllerHandler(DefaultMediaController controller) {
			wController = new WeakReference<DefaultMediaController>(controller);
		}

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == FADE_OUT) {
				// Drops any other queued FADE_OUT so a second one doesn't fire right after this
				// hide.
				removeMessages(FADE_OUT);
				DefaultMediaController controller = wController.get();
				if(controller != null) {
					controller.hide();
				}
			} else if (msg.what == SHOW) {
				removeMessages(SHOW);
				DefaultMediaController controller = wController.get();
				if(controller != null) {
					controller.show();
				}
			}
		}
	}

	/*
	 *
	 * Internals
	 *
	 */

	private void animateBar(final ViewGroup bar, Animation animation, final int endVisibility) {
		// The listener is replaced on every call because the same Animation objects are reused,
		// and visibility is only applied when the animation ends.
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(final Animation animation) {
			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				bar.setVisibility(endVisibility);
			}

			@Override
			public void onAnimationRepeat(final Animation animation) {
			}
		});
		bar.startAnimation(animation);
	}


	@Override
	public void attachToComponents(VideoView videoView, PlaybackListener listener) {
		Log.d(TAG, "attachToComponents");
		// checkNotNull throws NullPointerException for a null view; a null listener is accepted
		// and later callbacks just skip it.
		wVideoView = new WeakReference<VideoView>(Preconditions.checkNotNull(videoView));
		wListener = new WeakReference<PlaybackListener>(listener);
		// A newly attached view starts with no remembered position.
		currentPosition = 0;
		// Clears any controller on the VideoView so this overlay is the only playback UI.
		videoView.setMediaController(null);
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.requestFocus();
		isAttached = true;
	}

	/**
	 * Toggles playback based on the view's current isPlaying state; does nothing without a view.
	 */
	private void doPauseResume() {
		VideoView videoView = wVideoView.get();
		if(videoView != null) {
			if (videoView.isPlaying()) {
				pausePlayback();
			} else {
				startPlayback();
			}
		}
	}

	@Override
	public String getCurrentPlaybackUrl() {
		return mUrl;
	}

	/**
	 * Slides both bars out; hideBar skips any bar that is not VISIBLE, so repeated hides are
	 * harmless.
	 */
	private void hide() {
		hideBar(bottomBarLayout, mSlideOutBotAni);
		hideBar(topBarLayout, mSlideOutTopAni);
	}

	private void hideBar(ViewGroup bar, Animation animation) {
		if (bar != null && bar.getVisibility() == VISIBLE) {
			animateBar(bar, animation, GONE);
		}
	}

	private void init() {

		Log.d(TAG, "Initializing media controller");
		Context context = getContext();

		mHandler = new VideoControllerHandler(this);
		mUpdateRunnable = new UpdateRunnable(this);

		// attachToRoot is true, so the layout's views become children of this controller and the
		// findViewById calls below can find them.
		LayoutInflater.from(context).inflate(R.layout.video_controls_layout, this, true);

		bottomBarLayout = (ViewGroup) findViewById(R.id.bottomBarLayout);
		topBarLayout = (ViewGroup) findViewById(R.id.topBarLayout);
		videoTitle = (TextView) findViewById(R.id.videoTitle);
		actionButton = (ImageView) findViewById(R.id.actionButton);
		videoElapsedTime = (TextView) findViewById(R.id.videoElapsedTime);
		videoRemainingTime = (TextView) findViewById(R.id.videoRemainingTime);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		shareButton = (ImageView) findViewById(R.id.shareButton);
		closeButton = (ImageView) findViewById(R.id.closeButton);

		// Arguments are fromX, toX, fromY, toY, each relative to the bar's own size: the bottom
		// bar enters from one height below (1f) to 0, the top bar from -1f, and the slide-out
		// animations reverse this; all last 250 ms.
		mSlideInBotAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0f, Animation.RELATIVE_TO_SELF,0f, Animation.RELATIVE_TO_SELF,1f, Animation.RELATIVE_TO_SELF, 0f);
		mSlideInBotAni.setDuration(250);
		mSlideOutBotAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0f, Animation.RELATIVE_TO_SELF,0f, Animation.RELATIVE_TO_SELF,0f, Animation.RELATIVE_TO_SELF, 1f);
		mSlideOutBotAni.setDuration(250);
		mSlideInTopAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0f, Animation.RELATIVE_TO_SELF,0f, Animation.RELATIVE_TO_SELF,-1f, Animation.RELATIVE_TO_SELF, 0f);
		mSlideInTopAni.setDuration(250);
		mSlideOutTopAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0f, Animation.RELATIVE_TO_SELF,0f, Animation.RELATIVE_TO_SELF,0f, Animation.RELATIVE_TO_SELF, -1f);
		mSlideOutTopAni.setDuration(250);

		// With a maximum of 1000, progress is in thousandths of the duration.
		seekBar.setMax(1000);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onProgressChanged(SeekBar view, int progress, boolean fromuser) {
				if (fromuser) {
					VideoView videoView = wVideoView.get();
					if(videoView != null) {
						int fullDuration = videoView.getDuration();
						// Scales progress to milliseconds, e.g. progress 250 with a 120000 ms
						// video gives pos 30000.
						int pos = (int) (((float)progress/(float)1000) * (float)fullDuration);
						// Positions at 0 or at or past the end are not sought, so dragging fully
						// left or right does nothing, and a non-positive duration never seeks.
						if( pos < fullDuration && pos > 0) {
							videoView.seekTo(pos);
						}
					}
				}
			}
		});

		actionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d(TAG, "Action pressed");
				VideoView videoView = wVideoView.get();
				if(videoView != null) {
					doPauseResume();
				}
			}
		});

		// Tapping the controller shows the bars now and queues a hide for 3000 ms later.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing first keeps a single pending fade, so the 3 s count starts from the
				// latest tap.
				mHandler.removeMessages(FADE_OUT);
				mHandler.sendEmptyMessage(SHOW);
				mHandler.sendEmptyMessageDelayed(FADE_OUT, 3000);
			}
		});
		
		shareButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PlaybackListener listener = wListener.get();
				if(listener != null) {
					listener.onShareRequested();
				}
			}
		});
		
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PlaybackListener listener = wListener.get();
				if(listener != null) {
					listener.onVideoCloseRequested();
				}
			}
		});
	}

	@Override
	public boolean isPlaying() {
		VideoView view = wVideoView.get();
		return view != null && view.isPlaying();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		PlaybackListener listener = wListener.get();
		if(listener != null) {
			listener.onPlaybackFinished();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		Log.d(TAG, "Error arg1=" + what + " arg2=" + extra);
		PlaybackListener listener = wListener.get();
		if(listener != null) {
			listener.onPlaybackError();
		}
		// Returning true marks the error as handled, so the MediaPlayer does not also call the
		// completion listener.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Returning false reports every info event as unhandled.
		return false;
	}

	@SuppressLint("NewApi")
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// The info listener is set on the MediaPlayer here because the player is only handed over
		// once it is prepared.
		mediaPlayer.setOnInfoListener(this);
		Log.d(TAG, "onPreparedCalled");
		PlaybackListener listener = wListener.get();
		if(listener != null) {
			listener.onPlaybackReady(mUrl);
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// States that are not SavedState go to super unchanged.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
		} else {
			SavedState ss = (SavedState) state;
			super.onRestoreInstanceState(ss.getSuperState());
			currentPosition = ss.getLastPosition();
			String url = ss.getUrl();
			String title = ss.getTitle();
			VideoView videoView = wVideoView.get();
			// Without an attached view, the saved position is kept but the saved url and title are
			// not applied.
			if(videoView != null) {
				// A non-null view means attachToComponents has run, so setPlayableUrl will not
				// throw here.
				setPlayableUrl(url, title);
				// Seeking before starting makes playback resume at the saved position.
				videoView.seekTo(currentPosition);
				if (ss.mWasPlaying) {
					startPlayback();
				}
				updatePausePlay();
			}
			Log.d(TAG, "onRestoreInstanceState pos:" + currentPosition +" url:"+ mUrl);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		Log.d(TAG, "onSaveInstanceState pos:" + currentPosition);
		
		VideoView videoView = wVideoView.get();
		if(videoView != null) {
			// Pausing stops playback; the next UpdateRunnable run then sees it is not playing and
			// does not repost.
			boolean wasPlaying = videoView.isPlaying();
			if (wasPlaying) {
				videoView.pause();
			}
			// Backs up one second, floored at 0: 45300 becomes 44300 and 600 becomes 0;
			// currentPosition itself only changes in UpdateRunnable, so it can lag by up to a
			// second.
			ss.setLastPosition(Math.max(0, currentPosition - 1000));
			ss.setWasPlaying(wasPlaying);
			ss.setUrl(mUrl);
			ss.setTitle(mTitle);
		} else {
			// With no view, the url and title stay null in the saved state.
			ss.setLastPosition(0);
			ss.setWasPlaying(false);
		}
		return ss;
	}
	
	@Override
	public void pausePlayback() {
		Log.d(TAG, "pause called");
		VideoView videoView = wVideoView.get();
		if(videoView != null) {
			// Cancelling the pending fade keeps the bars on screen while paused.
			mHandler.removeMessages(FADE_OUT);
			videoView.pause();
			stopDurationRunnable();
		}
		// Runs even without a view; it then leaves the icon unchanged.
		updatePausePlay();
	}

	@Override
	public void setPlayableUrl(String url, String title) {

		if (!isAttached) {
			throw new RuntimeException("Must attach player controller before loading url");
		}

		Log.d(TAG, "setPlayableUrl: " + url);

		// Objects.equal treats two nulls as equal; the same url changes nothing, including the
		// title.
		if(!Objects.equal(url, mUrl)) {

			mUrl = url;

			VideoView videoView = wVideoView.get();
			if(videoView != null) {
				videoView.setVideoURI(Uri.parse(url));
			}

			setTitle(title);
		}
	}

	private void setTitle(String title) {
		// A null or empty title is shown as "Video".
		if (Strings.isNullOrEmpty(title)) {
			title = "Video";
		}
		mTitle = title;
		videoTitle.setText(title);
	}

	private void show() {
		showBar(bottomBarLayout, mSlideInBotAni);
		showBar(topBarLayout, mSlideInTopAni);
		// Refreshes the play/pause icon each time the bars are shown.
		updatePausePlay();
	}

	private void showBar(ViewGroup bar, Animation animation) {
		// Only bars that are GONE are animated in, so an INVISIBLE bar stays as it is.
		if (bar != null && bar.getVisibility() == GONE) {
			animateBar(bar, animation, VISIBLE);
		}
	}

	private void startDurationRunnable() {
		// Runs the updater right away; it then reposts itself while playing.
		mHandler.post(mUpdateRunnable);
	}

	@Override
	public void startPlayback() {
		Log.d(TAG, "start called");
		VideoView videoView = wVideoView.get();
		if(videoView != null) {
			// Queues the bars to hide 3000 ms after playback starts.
			mHandler.sendEmptyMessageDelayed(FADE_OUT, 3000);
			videoView.start();
			startDurationRunnable();
		}
		updatePausePlay();
	}

	private void stopDurationRunnable() {
		// Removing the pending repost ends the once-a-second update loop.
		mHandler.removeCallbacks(mUpdateRunnable);
	}

	/**
	 * Splits milliseconds into parts, e.g. 3725000 gives 3725 s, which is 1:02:05, while 65000
	 * gives 01:05 because hours are shown only when above zero.
	 */
	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		mFormatBuilder.setLength(0);
		return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : mFormatter.format("%02d:%02d", minutes, seconds).toString();
	}

	private void updatePausePlay() {
		if (actionButton != null) {
			VideoView videoView = wVideoView.get();
			if(videoView != null) {
				if (videoView.isPlaying()) {
					actionButton.setImageResource(R.drawable.vid_pause);
				} else {
					actionButton.setImageResource(R.drawable.vid_play);
				}
			}
		}
	}

	/**
	 * writeToParcel and the Parcel constructor must read and write the same fields in the same
	 * order: position, playing flag, url, title.
	 */
	private static class SavedState extends BaseSavedState {
		
		private int mLastPosition = 0;
		private boolean mWasPlaying = false;
		private String mUrl;
		private String mTitle;

		/**
		 * Android rebuilds the saved state from a parcel through this CREATOR field.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			mLastPosition = in.readInt();
			// The boolean is stored as a byte, 1 for true and 0 for false.
			mWasPlaying = in.readByte() == 1;
			mUrl = in.readString();
			mTitle = in.readString();
		}

		public int getLastPosition() {
			return mLastPosition;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getUrl() {
			return mUrl;
		}

		public void setLastPosition(int lastPosition) {
			this.mLastPosition = lastPosition;
		}

		public void setTitle(String title) {
			this.mTitle = title;
		}

		public void setUrl(String url) {
			this.mUrl = url;
		}

		public void setWasPlaying(boolean wasPlaying) {
			this.mWasPlaying = wasPlaying;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(mLastPosition);
			out.writeByte((byte) (mWasPlaying ? 1 : 0));
			out.writeString(mUrl);
			out.writeString(mTitle);
		}
	}

	/**
	 * Reaches the controller only through a weak reference and stops once the controller or its
	 * view is gone.
	 */
	private static class UpdateRunnable implements Runnable {

		WeakReference<DefaultMediaController> wController = null;

		public UpdateRunnable(DefaultMediaController controller) {
			wController = new WeakReference<DefaultMediaController>(controller);
		}

		@Override
		public void run() {
			DefaultMediaController controller = wController.get();
			if(controller != null) {
				VideoView view = controller.wVideoView.get();
				if(view != null) {
					int curPos = view.getCurrentPosition();
					int duration = view.getDuration();

					// The elapsed label gets a leading "-", e.g. 65000 ms shows "-01:05", and the
					// remaining label shows duration minus position.
					String curPosDsp = "-" + controller.stringForTime(curPos);
					String remainingPosDsp = controller.stringForTime(duration - curPos);
					// Maps the position onto the seek bar's 0 to 1000 range, e.g. 30000 of 120000
					// ms gives 250.
					int seekPos = (int) (((float) curPos / (float) duration) * 1000);

					controller.videoElapsedTime.setText(curPosDsp);
					controller.videoRemainingTime.setText(remainingPosDsp);
					controller.seekBar.setProgress(seekPos);

					// Kept so that onSaveInstanceState has a position to save.
					controller.currentPosition = curPos;

					// Reposts every 1000 ms only while playing; after a pause or the end of the
					// video, the loop waits for the next startDurationRunnable.
					if (view.isPlaying()) {
						controller.mHandler.postDelayed(this, 1000);
					}
				}
			}
		}
	}
}
