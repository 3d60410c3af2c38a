// Stands in for the old ExoPlayer API's ExtractorsFactory (a video renderer that can't run here): plain stand-in type.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
