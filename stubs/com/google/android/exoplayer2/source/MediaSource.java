// Stands in for the old ExoPlayer API's MediaSource (a video renderer that can't run here): plain stand-in type.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
