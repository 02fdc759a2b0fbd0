/*
 * Callbacks a controls overlay sends back about readiness, completion, errors, sharing and close
 * requests.
 */
package com.obdaro.android.mln.video.impl;

public interface PlaybackListener {

    void onPlaybackError();

    void onPlaybackFinished();

    void onPlaybackReady(String playbackUrl);

    void onShareRequested();

    void onVideoCloseRequested();

}
