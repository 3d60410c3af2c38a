// Stands in for the old ExoPlayer API's SimpleExoPlayer (a video renderer that can't run here): plain stand-in. It
// renders nothing; it remembers the prepared media source (until released), whether it should play, its state and
// the position sought.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public class SimpleExoPlayer {
    public static final int STATE_IDLE = 1;
    public static final int STATE_READY = 3;

    private MediaSource mediaSource;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long position;

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        // The state becomes ready at once here, while ExoPlayer first reports buffering.
        playbackState = STATE_READY;
    }

    public MediaSource getMediaSource() {
        return mediaSource;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void stop() {
        playbackState = STATE_IDLE;
    }

    public void seekTo(long positionMs) {
        position = positionMs;
    }

    public long getCurrentPosition() {
        // This is only the last position sought; unlike ExoPlayer, it never advances during
        // playback.
        return position;
    }

    /** Frees the player: it holds no source any more. */
    public void release() {
        playbackState = STATE_IDLE;
        mediaSource = null;
    }
}
