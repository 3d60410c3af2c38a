/*
 * Plays a video streamed from the "url" intent extra in an ExoPlayer view, with a back label that
 * stops playback and closes the screen. onCreate builds the player only when that extra is present
 * and binds it to the view, and onDestroy releases it. The player field is shared by the click
 * handler and onDestroy. Both check it for null because it stays unset when no URL arrives or
 * setup throws.
 */
package com.quamefen.quamefen.Presentation.ui.video;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.quamefen.quamefen.R;

public class VideoActivity extends AppCompatActivity {
    private TextView back_tv;



    /**
     * Null until onCreate builds it, and it stays null if the "url" extra is absent or setup
     * fails.
     */
    SimpleExoPlayer exoPlayer;
    SimpleExoPlayerView exoPlayerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        back_tv = (TextView) findViewById(R.id.back_tv);
        back_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Playback is paused, stopped and rewound here. Releasing the player is left to
                // onDestroy, which runs after finish().
                if (exoPlayer != null) {
                    exoPlayer.setPlayWhenReady(false);
                    exoPlayer.stop();
                    exoPlayer.seekTo(0);
                }

                VideoActivity.this.finish();

            }
        });


        exoPlayerView = (SimpleExoPlayerView) findViewById(R.id.idExoPlayerVIew);
        // Any failure in this block, including a missing extras bundle, is only logged. The view
        // is then left without a player.
        try {


            if (getIntent().getExtras().getString("url") != null) {
                String videoURL = getIntent().getExtras().getString("url");

                BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                // Track selection adapts to the bandwidth this meter measures.
                TrackSelector trackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(bandwidthMeter));

                // Create the player
                exoPlayer = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
                Uri videoURI = Uri.parse(videoURL);
                // The string passed here is the HTTP user agent used when fetching the stream.
                DataSource.Factory dataSourceFactory = new DefaultHttpDataSourceFactory("exoplayer_video");
                ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                // The extractor factory works out the container format from the stream itself. The
                // two nulls attach no event handler and no listener.
                MediaSource mediaSource = new ExtractorMediaSource(videoURI, dataSourceFactory, extractorsFactory, null, null);

                exoPlayerView.setPlayer(exoPlayer);
                exoPlayer.prepare(mediaSource);
                // Playback starts on its own as soon as enough data is buffered, with no user
                // action.
                exoPlayer.setPlayWhenReady(true);

            }

        } catch (Exception e) {
            Log.e("TAG", "Error : " + e.toString());

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving by the system back or a rotation ends this player too (a rotation makes a new one).
        if (exoPlayer != null) {
            exoPlayer.release();
        }
    }

}
