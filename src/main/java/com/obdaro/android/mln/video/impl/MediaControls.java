/*
 * Operations for driving a controls overlay: attach it to a video view and listener, load a URL,
 * start, pause, query.
 */
package com.obdaro.android.mln.video.impl;

import android.widget.VideoView;

public interface MediaControls {

    void attachToComponents(VideoView videoView, PlaybackListener listener);

    String getCurrentPlaybackUrl();

    boolean isPlaying();

    void pausePlayback();

    void setPlayableUrl(String playbackUrl, String title);

    void startPlayback();

}
