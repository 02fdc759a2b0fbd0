/*
 * Plays the stream url from the fragment arguments through a media controller laid over a
 * VideoView. The stream loads only while the page is visible: on resume if already visible, or
 * when the pager makes it visible. Playback pauses when the page is paused or hidden, and a
 * playback error replaces the video and controller with an error layout.
 */
package com.obdaro.android.mln.categoryviewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.VideoView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.data.Subcategory;
import com.obdaro.android.mln.video.MediaControllerFactory;
import com.obdaro.android.mln.video.impl.MediaController;
import com.obdaro.android.mln.video.impl.PlaybackListener;

/**
 * Plays the live stream (an .m3u playlist url) of a web view subcategory in a video view with the
 * app's media controller.
 */
public class VideoFragment extends SubcategoryBaseFragment implements PlaybackListener {
    private static final String URL_KEY = "url";

    /**
     * Both null until onCreateView; the callbacks check the controller because the pager can set
     * the visibility hint before the view exists.
     */
    private VideoView mVideoView = null;
    private MediaController mMediaController = null;

    public static VideoFragment newInstance(final String catId, final String subcatId, final String url) {
        final VideoFragment f = new VideoFragment();
        final Bundle args = SubcategoryBaseFragment.createArguments(catId, subcatId);
        args.putString(URL_KEY, url);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.video_layout, container, false);
        ViewGroup videoLayout = (ViewGroup) result.findViewById(R.id.videoLayout);
        mVideoView = (VideoView) result.findViewById(R.id.videoView);

        // The controller fills the video layout (-1 is MATCH_PARENT) and is bound to the video
        // view, with this fragment as its playback listener.
        mMediaController = MediaControllerFactory.createController(getActivity());
        videoLayout.addView(mMediaController, new ViewGroup.LayoutParams(-1, -1));
        mMediaController.attachToComponents(mVideoView, this);
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resumed page that the pager keeps off screen must not start the stream.
        if (isVisibleToUser()) {
            loadStream();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMediaController != null) {
            mMediaController.pausePlayback();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (mMediaController != null) {
            if (isVisibleToUser) {
                // The url is set again on each return to visibility; before onCreateView the hint
                // is only recorded, and onResume loads the stream.
                loadStream();
            } else {
                mMediaController.pausePlayback();
            }
        }
    }

    private void loadStream() {
        if (mMediaController != null) {
            mMediaController.setPlayableUrl(getArguments().getString(URL_KEY), "");
        }
    }

    @Override
    public void onPlaybackError() {
        mVideoView.setVisibility(View.GONE);
        mMediaController.setVisibility(View.GONE);
        // A ViewStub leaves the hierarchy when first shown, so on a later error the lookup returns
        // null and this step is skipped.
        ViewStub errorLayout = (ViewStub) getView().findViewById(R.id.errorLayoutStub);
        if (errorLayout != null) {
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPlaybackFinished() {
        // a live stream has no end to act on
    }

    @Override
    public void onPlaybackReady(String playbackUrl) {
        // playback starts from the controller's play button
    }

    @Override
    public void onShareRequested() {
        // the controller shares the stream url itself
    }

    @Override
    public void onVideoCloseRequested() {
        // the stream is a page of the category, there is nothing to close
    }

    @Override
    protected Subcategory.SubcategoryType getSubcatType() {
        return Subcategory.SubcategoryType.WEB_VIEW;
    }
}
