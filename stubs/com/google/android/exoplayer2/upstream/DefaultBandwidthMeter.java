// Stands in for the old ExoPlayer API's DefaultBandwidthMeter (a video renderer that can't run here): plain stand-in.
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter implements BandwidthMeter {
}
