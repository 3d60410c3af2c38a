// Stands in for the old ExoPlayer API's DefaultHttpDataSourceFactory (a video renderer that can't run here): plain
// stand-in.
package com.google.android.exoplayer2.upstream;

public class DefaultHttpDataSourceFactory implements DataSource.Factory {

    public DefaultHttpDataSourceFactory(String userAgent) {
    }
}
