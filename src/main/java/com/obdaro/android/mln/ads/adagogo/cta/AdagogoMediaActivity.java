/*
 * Plays an ad video full screen from a URL passed in the launching intent. onCreate attaches a
 * MediaController to the VideoView and gives it the URL, or shows the error view when the URL is
 * missing or empty. The controller then reports back through the PlaybackListener callbacks.
 * Playback starts automatically only on the first onPlaybackReady, and autoPlay is saved across
 * recreation, so a restored activity does not restart playback on its own once it has played.
 */
package com.obdaro.android.mln.ads.adagogo.cta;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.ExpirableActivity;
import com.obdaro.android.mln.video.MediaControllerFactory;
import com.obdaro.android.mln.video.impl.MediaController;
import com.obdaro.android.mln.video.impl.PlaybackListener;
import com.google.common.base.Strings;

public class AdagogoMediaActivity extends ExpirableActivity implements PlaybackListener {

    /**
     * Of these keys, only EXTRA_DIRECT_URL is read in this class; the class-name prefix keeps them
     * apart from other extras.
     */
    public static final String EXTRA_DIRECT_URL      = AdagogoMediaActivity.class.getName() + ":EXTRA_DIRECT_URL";
    public static final String EXTRA_ARTICLE_ID      = AdagogoMediaActivity.class.getName() + ":EXTRA_ARTICLE_ID";
    public static final String EXTRA_ITEM_POSITION   = AdagogoMediaActivity.class.getName() + ":EXTRA_ITEM_POSITION";
    public static final String EXTRA_ITEM_CLASS      = AdagogoMediaActivity.class.getName() + ":EXTRA_ITEM_CLASS";
    private static final String SS_AUTO_PLAY         = AdagogoMediaActivity.class.getName() + ":SS_AUTO_PLAY";

    private boolean autoPlay;

    private VideoView       videoView        = null;
    private MediaController mMediaController = null;
    private String          mDirectUrl       = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setProgressBarVisibility(true);
        setContentView(R.layout.video_layout);

        final ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
        videoView = (VideoView) findViewById(R.id.videoView);

        //initialize the media controller
        mMediaController = MediaControllerFactory.createController(this);
        videoLayout.addView(mMediaController);
        mMediaController.attachToComponents(videoView, this);

        final Intent sourceIntent = getIntent();
        // Without an intent the activity finishes, but the rest of onCreate still runs.
        if (null == sourceIntent) {
            finish();
        } else {

            mDirectUrl = sourceIntent.getStringExtra(EXTRA_DIRECT_URL);

            if (Strings.isNullOrEmpty(mDirectUrl)) {
                showErrorView();
            } else {
                mMediaController.setPlayableUrl(mDirectUrl, getString(R.string.advertisement));
            }
        }


        // autoPlay defaults to true on first launch and also when the saved bundle lacks the key.
        if (savedInstanceState != null) {
            autoPlay = savedInstanceState.getBoolean(SS_AUTO_PLAY, true);
        } else {
            autoPlay = true;
        }
    }

    @Override
    public void onPlaybackError() {
        showErrorView();
    }

    @Override
    public void onPlaybackFinished() {
        finish();
    }

    @Override
    public void onPlaybackReady(String playableUrl) {
        // Clearing the flag first means later ready events do not start playback again.
        if (autoPlay) {
            autoPlay = false;
            mMediaController.startPlayback();
        }

        setProgressBarVisibility(false);
    }

    @Override
    public void onShareRequested() {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The progress spinner is shown again only when the activity is not expiring;
        // onPlaybackReady hides it.
        if(!isExpiring()) {
            setProgressBarVisibility(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(SS_AUTO_PLAY, autoPlay);
    }

    @Override
    public void onVideoCloseRequested() {
        finish();
    }

    /**
     * Setting the stub visible inflates it; after that the stub id no longer resolves, so
     * findViewById returns null and the null check skips the step.
     */
    private void showErrorView() {
        videoView.setVisibility(View.GONE);
        mMediaController.setVisibility(View.GONE);

        final ViewStub errorLayout = (ViewStub) findViewById(R.id.errorLayoutStub);
        if (null != errorLayout) {
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

}
