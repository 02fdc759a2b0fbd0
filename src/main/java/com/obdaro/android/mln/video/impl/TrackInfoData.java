/*
 * Groups the tracks reported by MediaPlayer by their track type, while remembering each track's
 * index in the original array, so callers can find the index to use for a given kind of track.
 * Both constructors leave an immutable multimap behind, empty for a null or empty array. Lookups
 * by type and the timed-text check read that map and never change it.
 */
package com.obdaro.android.mln.video.impl;

import android.annotation.TargetApi;
import android.media.MediaPlayer;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.List;

/**
 * Data Class for holding processed TrackInfo data. We wrap a positions here so we can determine
 * relationships between the {@link android.media.MediaPlayer.TrackInfo}'s track type, and that
 * tracks position in the global track info array.
 */
@TargetApi(16)
public class TrackInfoData {

    /**
     * Pairs one track with its index in the array given to the constructor, which is the index the
     * platform's track-selection calls take.
     */
    static class PositionedTrackInfo {
        private int positionInMedia;
        private MediaPlayer.TrackInfo info;

        public PositionedTrackInfo(int pos, MediaPlayer.TrackInfo info) {
            this.positionInMedia = pos;
            this.info = info;
        }

        public MediaPlayer.TrackInfo getInfo() {
            return info;
        }

        public int getPositionInMedia() {
            return positionInMedia;
        }
    }

    /**
     * Keyed by getTrackType(), with each list in array order; never null after construction.
     */
    private ListMultimap<Integer, PositionedTrackInfo> mTracksByType;

    public TrackInfoData() {
        mTracksByType = ImmutableListMultimap.of();
    }

    public TrackInfoData(MediaPlayer.TrackInfo[] availableTracks) {
        if (availableTracks == null || availableTracks.length == 0) {
            mTracksByType = ImmutableListMultimap.of();
        } else {
            mTracksByType = buildTrackMap(availableTracks);
        }
    }

    /**
     * Example: tracks [video, audio, timedtext, audio] give audio -> positions 1 and 3, video ->
     * 0, timedtext -> 2.
     */
    private ListMultimap<Integer, PositionedTrackInfo> buildTrackMap(MediaPlayer.TrackInfo[] availableTracks) {
        Preconditions.checkNotNull(availableTracks);
        ImmutableListMultimap.Builder<Integer, PositionedTrackInfo> builder = ImmutableListMultimap.builder();

        for (int i = 0; i < availableTracks.length; i++) {
            MediaPlayer.TrackInfo info = availableTracks[i];
            Integer type = info.getTrackType();
            builder.put(type, new PositionedTrackInfo(i, info));
        }

        return builder.build();
    }

    /**
     * A type with no tracks yields an empty list rather than null.
     */
    public List<PositionedTrackInfo> getPositionedTrackInfosForType(int type) {
        return mTracksByType.get(type);
    }

    /**
     * True as soon as any timed-text track was present in the array.
     */
    public boolean isClosedCaptioningAvailable() {
        return mTracksByType.containsKey(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
    }
}
