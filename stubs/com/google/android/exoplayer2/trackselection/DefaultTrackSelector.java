// Stands in for the old ExoPlayer API's DefaultTrackSelector (a video renderer that can't run here): plain stand-in.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }
}
