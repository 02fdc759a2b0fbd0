package com.obdaro.android.mln.categoryviewer;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.video.MediaControllerFactory;
import com.obdaro.android.mln.video.impl.MediaController;
import com.obdaro.android.mln.video.impl.PlaybackListener;

/**
 * A web view subcategory whose path is a live stream playlist: plays the stream with the app's
 * media controls while the page is the one shown.
 */
public class VideoFragment extends SubcategoryBaseFragment implements PlaybackListener {
    private static final String URL_KEY = VideoFragment.class.getCanonicalName() + ".URL";

    private MediaController mController;
    private TextView mErrorText;
    private boolean mUrlSet = false;

    public static Fragment newInstance(String catId, String subcatId, String url) {
        final VideoFragment fragment = new VideoFragment();
        final Bundle args = createArguments(catId, subcatId);
        args.putString(URL_KEY, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout root = new FrameLayout(inflater.getContext());
        final VideoView videoView = new VideoView(inflater.getContext());
        root.addView(videoView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        mErrorText = new TextView(inflater.getContext());
        mErrorText.setText(R.string.connection_error_message);
        mErrorText.setVisibility(View.GONE);
        root.addView(mErrorText, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        mController = MediaControllerFactory.createController(inflater.getContext());
        root.addView(mController, new ViewGroup.LayoutParams(-1, -1));
        mController.attachToComponents(videoView, this);
        mUrlSet = false;
        if (getUserVisibleHint()) {
            play();
        }
        return root;
    }

    private void play() {
        if (!mUrlSet) {
            mUrlSet = true;
            mController.setPlayableUrl(getArguments().getString(URL_KEY), "");
        } else {
            mController.startPlayback();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (mController != null) {
            if (isVisibleToUser) {
                play();
            } else {
                mController.pausePlayback();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mController != null) {
            mController.pausePlayback();
        }
    }

    @Override
    protected Subcategory.SubcategoryType getSubcatType() {
        return Subcategory.SubcategoryType.WEB_VIEW;
    }

    @Override
    public void onPlaybackError() {
        mErrorText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlaybackFinished() {
    }

    @Override
    public void onPlaybackReady(String playbackUrl) {
        mErrorText.setVisibility(View.GONE);
        mController.startPlayback();
    }

    @Override
    public void onShareRequested() {
    }

    @Override
    public void onVideoCloseRequested() {
    }
}
