// Stands in for the old ExoPlayer API's BandwidthMeter (a video renderer that can't run here): plain stand-in type.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
