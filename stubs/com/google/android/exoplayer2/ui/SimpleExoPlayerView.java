// Stands in for the old ExoPlayer API's SimpleExoPlayerView (a video renderer that can't run here): plain stand-in, a
// view usable in XML that holds the player it is given and draws nothing.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class SimpleExoPlayerView extends FrameLayout {
    private SimpleExoPlayer player;

    public SimpleExoPlayerView(Context context) {
        super(context);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(SimpleExoPlayer player) {
        // Unlike ExoPlayer's view, no playback controls are shown for the player.
        this.player = player;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }
}
