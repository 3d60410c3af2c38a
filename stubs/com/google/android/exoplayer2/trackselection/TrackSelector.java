// Stands in for the old ExoPlayer API's TrackSelector (a video renderer that can't run here): plain stand-in type.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
