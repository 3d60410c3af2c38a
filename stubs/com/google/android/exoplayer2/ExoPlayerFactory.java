// Stands in for the old ExoPlayer API's ExoPlayerFactory (a video renderer that can't run here; the served 2.14 lacks
// it): plain stand-in that makes the SimpleExoPlayer stand-in.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        // Both arguments are ignored here, while ExoPlayer builds its renderers from them.
        return new SimpleExoPlayer();
    }
}
