/*
 * Draws an overlay of playback controls over a VideoView and drives playback through it. A caller
 * first calls attachToComponents, which registers this object as the view's prepared, completion
 * and error listener, and then calls setPlayableUrl. onPrepared starts a once-a-second refresh of
 * the time labels and seek bar, and reads the media's track list to set up caption cycling.
 * Tapping the overlay posts SHOW and a delayed FADE_OUT to a handler, which slide the top and
 * bottom bars in and out. The view, listener and player are held only through weak references, and
 * the position, URL and title survive a save and restore of view state.
 */
package com.obdaro.android.mln.video.impl;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * Needs Jelly Bean because getTrackInfo, selectTrack, deselectTrack and timed text callbacks on
 * MediaPlayer exist only from that API level.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class JellyBeanMediaController extends MediaController implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    private static final String TAG = JellyBeanMediaController.class.getSimpleName();

    /**
     * Message codes for mHandler: FADE_OUT slides both bars out, SHOW slides them in.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW = 2;

    private String mUrl;

    private String mTitle;

    /**
     * Weak references, so this view never keeps the video view, the listener or the player alive;
     * every use must check get() for null, and they stay empty until attachToComponents or
     * onPrepared fill them.
     */
    private WeakReference<VideoView> wVideoView = new WeakReference<VideoView>(null);
    private WeakReference<PlaybackListener> wListener = new WeakReference<PlaybackListener>(null);
    private WeakReference<MediaPlayer> wPlayer = new WeakReference<MediaPlayer>(null);

    /**
     * Set by attachToComponents; setPlayableUrl throws until it is true.
     */
    private boolean isAttached = false;

    private ViewGroup topBarLayout = null;
    private ViewGroup bottomBarLayout = null;
    private TextView videoTitle = null;
    private ImageView actionButton = null;
    private TextView videoElapsedTime = null;
    private TextView videoRemainingTime = null;
    private SeekBar seekBar = null;
    private ImageView closedCaptionButton = null;
    private ImageView shareButton = null;
    private TextView closedCaptionView;
    private ImageView closeButton = null;

    /**
     * Last position in ms seen by UpdateRunnable, reset to 0 on attach and written into saved view
     * state.
     */
    private int currentPosition = 0;

    /**
     * Shared by stringForTime, which must clear the builder before each format because Formatter
     * appends to it.
     */
    private StringBuilder mFormatBuilder = new StringBuilder();
    private Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

    private UpdateRunnable mUpdateRunnable = null;
    private VideoControllerHandler mHandler = null;

    /**
     * Slide animations built once in init and reused; each run through animateBar replaces their
     * listener.
     */
    private Animation mSlideInBotAni = null;
    private Animation mSlideOutBotAni = null;

    private Animation mSlideInTopAni = null;
    private Animation mSlideOutTopAni = null;

    /**
     * Track list of the current media, rebuilt on every onPrepared and read by the caption
     * button's click listener.
     */
    private TrackInfoData trackInfoData = new TrackInfoData();

    public JellyBeanMediaController(Context context) {
        super(context);
        init();
    }

    /**
     * The end visibility is applied only when the animation ends, so a bar being hidden stays
     * visible while it slides out.
     */
    private void animateBar(final ViewGroup bar, Animation ani, final int endVisibility) {
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bar.setVisibility(endVisibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        bar.startAnimation(ani);
    }

    @Override
    public void attachToComponents(VideoView videoView, PlaybackListener listener) {
        Log.d(TAG, "attachToComponents");

        // The video view is required and null throws NullPointerException; the listener may be
        // null because every use checks the reference first.
        this.wVideoView = new WeakReference<VideoView>(Preconditions.checkNotNull(videoView));
        this.wListener = new WeakReference<PlaybackListener>(listener);
        currentPosition = 0;

        // Removes the VideoView's built-in control overlay so only this one responds.
        videoView.setMediaController(null);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);

        videoView.requestFocus();

        isAttached = true;
    }

    private void clearClosedCaptioning() {
        closedCaptionView.setText("");
    }

    /**
     * Turns off one timed text track by its index in the media, resets the button icon, blanks the
     * caption and drops the text listener; it does nothing before onPrepared has stored a player.
     */
    private void disableClosedCaptioning(int track) {
        MediaPlayer player   = wPlayer.get();

        if(player!=null){
            closedCaptionButton.setImageResource(R.drawable.vid_cc);
            player.deselectTrack(track);
            clearClosedCaptioning();
            player.setOnTimedTextListener(null);
        }
    }

    /**
     * Toggles based on the view's current state; with no view nothing changes.
     */
    private void doPauseResume() {
        VideoView videoView = wVideoView.get();

        if (videoView != null) {
            if (videoView.isPlaying()) {
                pausePlayback();
            } else {
                startPlayback();
            }
        }
    }

    /**
     * A buttonIndex of 0, 1 or 2 picks the cc1, cc2 or cc3 icon and any other value the plain
     * icon; the icon changes even with no stored player, but the track and text listener are set
     * only when one exists.
     */
    private void enableClosedCaptioning(int trackNum, int buttonIndex) {
        final MediaPlayer player   = wPlayer.get();
        int resId;

        switch (buttonIndex){
            case 0:
                resId = R.drawable.cc1;
                break;
            case 1:
                resId = R.drawable.cc2;
                break;
            case 2:
                resId = R.drawable.cc3;
                break;
            default:
                resId = R.drawable.vid_cc;
        }

        closedCaptionButton.setImageDrawable(getResources().getDrawable(resId));

        if(player!=null){
            player.selectTrack(trackNum);
            player.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                @Override
                public void onTimedText(MediaPlayer mediaPlayer, TimedText timedText) {
                    // Each timed text event replaces the caption, and a null or empty text clears
                    // it, so the caption disappears when the track has nothing to show.
                    if(timedText!=null && !Strings.isNullOrEmpty(timedText.getText())){
                        setClosedCaptioning(timedText.getText());
                    } else {
                        clearClosedCaptioning();
                    }
                }
            });
        }
    }

    public String getCurrentPlaybackUrl() {
        return this.mUrl;
    }

    /**
     * Slides both bars out and shifts the caption down by the difference of the two caption
     * margins.
     */
    private void hide() {
        hideBar(bottomBarLayout, mSlideOutBotAni);
        hideBar(topBarLayout, mSlideOutTopAni);
        moveCaptionTextDown();
    }

    /**
     * Acts only on a visible bar, so a repeated FADE_OUT does not restart the slide.
     */
    private void hideBar(ViewGroup bar, Animation aniOut) {
        if (bar != null && bar.getVisibility() == VISIBLE) {
            animateBar(bar, aniOut, GONE);
        }
    }

    /**
     * Fades the caption button out over 500 ms and removes it from layout once the fade ends.
     */
    private void hideClosedCaptionButton() {
        Animation ani = new AlphaAnimation(1, 0);
        ani.setDuration(500);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                closedCaptionButton.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        closedCaptionButton.startAnimation(ani);
    }

    /**
     * Called once from the constructor: it inflates the controls into this layout, finds the child
     * views, builds four 250 ms slide animations and wires the seek and click listeners. The
     * handler and runnable are created first because these listeners post to them.
     */
    private void init() {
        Log.d(TAG, "Initializing media controller");

        Context context = getContext();

        mHandler = new VideoControllerHandler(this);
        mUpdateRunnable = new UpdateRunnable(this);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.video_controls_layout, this, true);

        bottomBarLayout = (ViewGroup) findViewById(R.id.bottomBarLayout);
        topBarLayout = (ViewGroup) findViewById(R.id.topBarLayout);
        closedCaptionView = (TextView) findViewById(R.id.closedCaptionView);
        videoTitle = (TextView) findViewById(R.id.videoTitle);
        actionButton = (ImageView) findViewById(R.id.actionButton);
        videoElapsedTime = (TextView) findViewById(R.id.videoElapsedTime);
        videoRemainingTime = (TextView) findViewById(R.id.videoRemainingTime);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        closedCaptionButton = (ImageView) findViewById(R.id.closedCaptionButton);
        shareButton = (ImageView) findViewById(R.id.shareButton);
        closeButton = (ImageView) findViewById(R.id.closeButton);

        // The bottom bar enters from one own height below its place and the out animation reverses
        // this; the top pair uses -1.0, so that bar moves above its place instead.
        mSlideInBotAni = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        mSlideInBotAni.setDuration(250);

        mSlideOutBotAni = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
        mSlideOutBotAni.setDuration(250);

        mSlideInTopAni = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        mSlideInTopAni.setDuration(250);

        mSlideOutTopAni = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
        mSlideOutTopAni.setDuration(250);

        // Progress runs from 0 to 1000, a per-mille of the duration, in both the seek listener and
        // UpdateRunnable.
        seekBar.setMax(1000);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, so the progress that UpdateRunnable sets each second does
                // not trigger a seek.
                if (fromUser) {

                    VideoView videoView = wVideoView.get();

                    if (videoView != null) {

                        int duration = videoView.getDuration();
                        // Scales per-mille to ms: progress 250 of a 120000 ms video gives 30000. A
                        // result of 0, or one at or past the end, is ignored; while the duration
                        // is unknown, VideoView reports -1, so the result is never above 0.
                        int newPosition = (int) (((float) progress / 1000f) * (float) duration);

                        if (newPosition < duration && newPosition > 0) {
                            videoView.seekTo(newPosition);
                        }
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) { }

            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        actionButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "Action pressed");
                VideoView videoView = wVideoView.get();

                if (videoView != null) {
                    doPauseResume();
                }
            }
        });

        // A tap on the overlay cancels any pending fade, shows the bars and fades them 3 s later,
        // so each tap restarts the 3 s timer.
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mHandler.removeMessages(FADE_OUT);
                mHandler.sendEmptyMessage(SHOW);
                mHandler.sendEmptyMessageDelayed(FADE_OUT, 3000);
            }
        });

        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });

        // The view only reports the close request; the listener decides what happens.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaybackListener listener = wListener.get();

                if (listener != null) {
                    listener.onVideoCloseRequested();
                }
            }
        });
    }

    @Override
    public boolean isPlaying() {
        VideoView videoView = wVideoView.get();

        return videoView != null && videoView.isPlaying();
    }

    /**
     * The offset is the caption margin with bars minus the margin without bars; moveCaptionTextUp
     * returns to 0, so these two dimensions alone fix how far captions travel.
     */
    private void moveCaptionTextDown() {
        float topExtra = getResources().getDimension(R.dimen.cc_text_margin_bottom_w_bar) - getResources().getDimension(R.dimen.cc_text_margin_bottom_wo_bar);
        closedCaptionView.animate().translationY(topExtra).setDuration(250);
    }

    private void moveCaptionTextUp() {
        closedCaptionView.animate().translationY(0).setDuration(250);
    }

    /**
     * Forwards end of playback to the listener if it is still reachable.
     */
    public void onCompletion(MediaPlayer mediaplayer) {
        PlaybackListener listener = wListener.get();

        if (listener != null) {
            listener.onPlaybackFinished();
        }
    }

    /**
     * Returning true marks the error as handled, so the player does not go on to call onCompletion
     * and VideoView shows no error dialog of its own.
     */
    public boolean onError(MediaPlayer mediaplayer, int arg1, int arg2) {
        Log.d(TAG, "Error arg1=" + arg1 + " arg2=" + arg2);
        PlaybackListener listener = wListener.get();

        if (listener != null) {
            listener.onPlaybackError();
        }

        return true;
    }

    /**
     * Registered in onPrepared but returns false, leaving every info event unhandled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * Runs once the player has loaded the media. It keeps the player for the caption code, posts
     * one refresh of the time display (which repeats only while playing), rebuilds the track list,
     * fades the caption button in or out and tells the listener which URL is ready. If the view is
     * gone, only the player is stored.
     */
    @SuppressLint("NewApi")
    public void onPrepared(MediaPlayer mediaplayer) {
        mediaplayer.setOnInfoListener(this);

        Log.d(TAG, "onPreparedCalled");
        wPlayer = new WeakReference<MediaPlayer>(mediaplayer);
        VideoView videoView = wVideoView.get();

        if (videoView != null) {
            startDurationRunnable();

            // Each prepare with captions installs a new click listener through
            // showClosedCaptionButton, which restarts the cycle with no track selected.
            trackInfoData = new TrackInfoData(mediaplayer.getTrackInfo());
            if (trackInfoData.isClosedCaptioningAvailable())
                showClosedCaptionButton();
            else
                hideClosedCaptionButton();

            PlaybackListener listener = wListener.get();

            if (listener != null) {
                listener.onPlaybackReady(mUrl);
            }
        }
    }

    /**
     * States not of type SavedState go straight to the superclass. Position, URL and title are
     * reapplied only when a video view is attached, and setPlayableUrl skips reloading when the
     * URL matches the current one.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            this.currentPosition = ss.getLastPosition();
            String url = ss.getUrl();
            String title = ss.getTitle();

            VideoView videoView = wVideoView.get();

            if (videoView != null) {
                setPlayableUrl(url, title);
                videoView.seekTo(currentPosition);

                if (ss.mWasPlaying) {
                    startPlayback();
                }

                updatePausePlay();
            }

            Log.d(TAG, "onRestoreInstanceState pos:" + currentPosition + " url:" + mUrl);
        }
    }

    /**
     * Pausing is a side effect of saving. With no video view it stores position 0, not playing,
     * and no URL or title.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        Log.d(TAG, "onSaveInstanceState pos:" + currentPosition);

        VideoView videoView = wVideoView.get();

        if (videoView != null) {
            boolean wasPlaying = videoView.isPlaying();

            if (wasPlaying) {
                videoView.pause();
            }

            // Saves one second earlier than the last refresh, floored at 0: 45000 ms becomes 44000
            // and 500 ms becomes 0, so the restore seeks slightly back.
            ss.setLastPosition(Math.max(0, currentPosition - 1000));
            ss.setWasPlaying(wasPlaying);
            ss.setUrl(mUrl);
            ss.setTitle(mTitle);
        } else {
            ss.setLastPosition(0);
            ss.setWasPlaying(false);
        }

        return ss;
    }

    /**
     * Cancels any pending fade so the bars stay up while paused, and stops the refresh loop;
     * updatePausePlay runs last so the icon matches the new state.
     */
    public void pausePlayback() {
        Log.d(TAG, "pause called");

        VideoView videoView = wVideoView.get();

        if (videoView != null) {
            mHandler.removeMessages(FADE_OUT);

            videoView.pause();

            stopDurationRunnable();
        }

        updatePausePlay();
    }

    private void setClosedCaptioning(CharSequence text) {
        closedCaptionView.setText(text);
    }

    /**
     * Throws unless attachToComponents ran first. A URL equal to the current one, compared
     * null-safely, changes nothing, not even the title; a new URL is stored, loaded into the view
     * and given the title.
     */
    public void setPlayableUrl(String playbackUrl, String title) {

        if (!isAttached) {
            throw new RuntimeException("Must attach player controller before loading url");
        }

        Log.d(TAG, "setPlayableUrl: " + playbackUrl);

        if (!Objects.equal(playbackUrl, this.mUrl)) {
            this.mUrl = playbackUrl;

            VideoView videoView = wVideoView.get();

            if (videoView != null) {
                videoView.setVideoURI(Uri.parse(playbackUrl));
            }

            setTitle(title);
        }
    }

    /**
     * A null or empty title shows as "Video"; the stored title is what share and saved state use.
     */
    private void setTitle(String title) {
        if (Strings.isNullOrEmpty(title)) title = "Video";
        this.mTitle = title;
        videoTitle.setText(title);
    }

    /**
     * Does nothing without a URL. Otherwise it opens the system chooser for a plain text send
     * whose body comes from a string resource filled with the app name and URL, and whose subject
     * and title are the video title.
     */
    private void share() {
        if(!Strings.isNullOrEmpty(mUrl)) {
            final String videoUrl = mUrl;
            Context context = getContext();
            final String body = context.getString(R.string.share_video_body, MobileLocalNews.getAppName(), videoUrl);

            final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
            sharingIntent.putExtra(Intent.EXTRA_TITLE, mTitle);
            final Intent chooser = Intent.createChooser(sharingIntent, getResources().getString(R.string.share));
            context.startActivity(chooser);
        }
    }

    /**
     * Slides both bars in, refreshes the play/pause icon and moves the caption back to its resting
     * place.
     */
    private void show() {
        showBar(bottomBarLayout, mSlideInBotAni);
        showBar(topBarLayout, mSlideInTopAni);
        updatePausePlay();
        moveCaptionTextUp();
    }

    /**
     * Acts only on a gone bar, so a repeated SHOW does not restart the slide.
     */
    private void showBar(ViewGroup bar, Animation aniIn) {
        if (bar != null && bar.getVisibility() == GONE) {
            animateBar(bar, aniIn, VISIBLE);
        }
    }

    /**
     * Fades the button in over 500 ms, making it visible as the fade starts, then installs the
     * click listener that cycles caption tracks.
     */
    private void showClosedCaptionButton() {
        Animation ani = new AlphaAnimation(0, 1);
        ani.setDuration(500);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                closedCaptionButton.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        closedCaptionButton.startAnimation(ani);

        closedCaptionButton.setOnClickListener(new OnClickListener() {
            // The cycle state lives in this listener instance, and -1 means no track is selected.
            int mSelectedTrackIndex = -1;
            TrackInfoData.PositionedTrackInfo mSelectedTrack = null;

            // Each click turns off the current track, then moves to the next timed text track,
            // capped at the first three; past the last it resets to -1 and leaves captions off.
            // With two subtitle tracks, clicks go track 0, track 1, off, track 0.
            @Override
            public void onClick(View view) {
                if(trackInfoData.isClosedCaptioningAvailable()){

                    MediaPlayer player = wPlayer.get();

                    if(player!=null){
                        if(mSelectedTrack!=null){
                            disableClosedCaptioning(mSelectedTrack.getPositionInMedia());
                        }

                        List<TrackInfoData.PositionedTrackInfo> allSubtitles = trackInfoData.getPositionedTrackInfosForType(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);

                        mSelectedTrackIndex++;

                        if(mSelectedTrackIndex < allSubtitles.size() && mSelectedTrackIndex < 3){
                            mSelectedTrack = allSubtitles.get(mSelectedTrackIndex);
                            // The chosen track is toasted only in test mode.
                            if(MobileLocalNews.isInTestMode()) {
                                Toast.makeText(getContext(), "Track:" + mSelectedTrack.getPositionInMedia(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            mSelectedTrack = null;
                            mSelectedTrackIndex = -1;
                            if(MobileLocalNews.isInTestMode()) {
                                Toast.makeText(getContext(), "Disabled", Toast.LENGTH_SHORT).show();
                            }
                        }

                        if(mSelectedTrackIndex>=0) {
                            enableClosedCaptioning(mSelectedTrack.getPositionInMedia(), mSelectedTrackIndex);
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts one refresh; UpdateRunnable then reposts itself while the video plays.
     */
    private void startDurationRunnable() {
        mHandler.post(mUpdateRunnable);
    }

    /**
     * Schedules the bars to fade 3 s after start, then starts the view and the refresh loop.
     */
    public void startPlayback() {
        Log.d(TAG, "start called");

        VideoView videoView = wVideoView.get();

        if (videoView != null) {

            mHandler.sendEmptyMessageDelayed(FADE_OUT, 3000);

            videoView.start();

            startDurationRunnable();
        }

        updatePausePlay();
    }

    private void stopDurationRunnable() {
        mHandler.removeCallbacks(mUpdateRunnable);
    }

    /**
     * Formats ms as mm:ss, or h:mm:ss from one hour up, dropping the part below a second: 65000
     * gives 01:05 and 3725000 gives 1:02:05.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);

        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise; with no view the icon stays
     * as it is.
     */
    private void updatePausePlay() {
        if (actionButton != null) {
            VideoView videoView = wVideoView.get();

            if (videoView != null) {
                if (videoView.isPlaying()) {
                    actionButton.setImageResource(R.drawable.vid_pause);
                } else {
                    actionButton.setImageResource(R.drawable.vid_play);
                }
            }
        }
    }

    /**
     * View state carrying last position, playing flag, URL and title across a save and restore.
     */
    private static class SavedState extends View.BaseSavedState {
        private int mLastPosition = 0;
        private boolean mWasPlaying = false;
        private String mUrl;
        private String mTitle;

        public String getTitle() {
            return mTitle;
        }

        public String getUrl() {
            return mUrl;
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads fields in the exact order writeToParcel writes them (int, byte, string, string),
         * so the two must always change together.
         */
        private SavedState(Parcel in) {
            super(in);
            mLastPosition = in.readInt();
            // The flag is stored as one byte, 1 for true.
            mWasPlaying = in.readByte() == 1;
            mUrl = in.readString();
            mTitle = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int arg1) {
            super.writeToParcel(out, arg1);
            out.writeInt(mLastPosition);
            out.writeByte((byte) (mWasPlaying ? 1 : 0));
            out.writeString(mUrl);
            out.writeString(mTitle);
        }

        public int getLastPosition() {
            return mLastPosition;
        }

        public void setLastPosition(int lastPos) {
            mLastPosition = lastPos;
        }

        public void setWasPlaying(boolean wasPlaying) {
            mWasPlaying = wasPlaying;
        }

        public void setUrl(String url) {
            this.mUrl = url;
        }

        public void setTitle(String title) {
            this.mTitle = title;
        }

        /**
         * Required by Parcelable so the system can rebuild the state from its parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * One refresh step for the time labels and seek bar; it holds the controller weakly, so a
     * queued post does not keep it alive.
     */
    private static class UpdateRunnable implements Runnable {
        WeakReference<JellyBeanMediaController> wController = null;

        public UpdateRunnable(JellyBeanMediaController controller) {
            this.wController = new WeakReference<JellyBeanMediaController>(controller);
        }

        @Override
        public void run() {
            JellyBeanMediaController controller = wController.get();

            if (controller != null) {
                VideoView view = controller.wVideoView.get();

                if (view != null) {
                    // Remaining time is duration minus position, and the seek bar value is the
                    // position per mille of duration: 30000 of 120000 ms gives 250.
                    int curPos = view.getCurrentPosition();
                    int duration = view.getDuration();

                    String curPosDsp = "-" + controller.stringForTime(curPos);
                    String remainingPosDsp = controller.stringForTime(duration - curPos);
                    int seekPos = (int) (((float) curPos / (float) duration) * 1000f);

                    controller.videoElapsedTime.setText(curPosDsp);
                    controller.videoRemainingTime.setText(remainingPosDsp);

                    controller.seekBar.setProgress(seekPos);

                    // onSaveInstanceState reads this, so the saved position comes from the most
                    // recent refresh.
                    controller.currentPosition = curPos;

                    // Reposts every 1000 ms only while playing; once paused or finished the loop
                    // stops until startDurationRunnable runs again.
                    if (view.isPlaying()) {
                        controller.mHandler.postDelayed(UpdateRunnable.this, 1000);
                    }
                }
            }
        }
    }

    /**
     * Bound to the looper of the thread that constructed the controller, and holds the controller
     * weakly.
     */
    private static class VideoControllerHandler extends Handler {
        WeakReference<JellyBeanMediaController> wController = null;

        public VideoControllerHandler(JellyBeanMediaController controller) {
            wController = new WeakReference<JellyBeanMediaController>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            // Dropping queued FADE_OUT messages makes several pending fades, such as one from
            // startPlayback and one from a tap, end in a single hide.
            if (msg.what == FADE_OUT) {
                removeMessages(FADE_OUT);

                JellyBeanMediaController controller = wController.get();

                if (controller != null) {
                    controller.hide();
                }
            } else if (msg.what == SHOW) {
                // Likewise, queued SHOW messages collapse into one show.
                removeMessages(SHOW);

                JellyBeanMediaController controller = wController.get();

                if (controller != null) {
                    controller.show();
                }
            }
        }
    }

}
