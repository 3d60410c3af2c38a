// Stands in for the old ExoPlayer API's DefaultExtractorsFactory (a video renderer that can't run here): plain stand-in.
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory implements ExtractorsFactory {
}
