// Stands in for the old ExoPlayer API's AdaptiveTrackSelection (a video renderer that can't run here): plain stand-in.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public class AdaptiveTrackSelection {

    public static class Factory {

        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
