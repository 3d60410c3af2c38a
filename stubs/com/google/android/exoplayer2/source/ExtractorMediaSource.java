// Stands in for the old ExoPlayer API's ExtractorMediaSource (a video renderer that can't run here): plain stand-in
// that keeps the media's Uri.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public class ExtractorMediaSource implements MediaSource {

    public interface EventListener {
    }

    private final Uri uri;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        // Only the Uri is kept; the factories, the handler and the listener are ignored.
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
