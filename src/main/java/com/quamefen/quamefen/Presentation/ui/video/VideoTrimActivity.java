/*
 * Lets the user trim the video whose Uri arrives in the "uri" intent extra, with a maximum
 * duration of 20. The trimmer view reports back through this activity as its listener. A finished
 * trim returns the new Uri to the caller, and a cancel closes the screen without setting a result.
 */
package com.quamefen.quamefen.Presentation.ui.video;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quamefen.quamefen.Presentation.ui.utilities.BaseActivity;
import com.quamefen.quamefen.R;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class VideoTrimActivity extends BaseActivity implements OnTrimVideoListener {
    private K4LVideoTrimmer videoTrimmer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trim);

        videoTrimmer = findViewById(R.id.timeLine);
        // Without the extra the trimmer is never configured, so neither callback can fire.
        if (videoTrimmer != null && getIntent().getExtras().getString("uri") != null) {
            String selectedUri = getIntent().getExtras().getString("uri");

            videoTrimmer.setMaxDuration(20);
            videoTrimmer.setOnTrimVideoListener(this);
            videoTrimmer.setVideoURI(Uri.parse(selectedUri));
        }

    }

    @Override
    public void getResult(final Uri uri) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
        Intent result = new Intent();
        result.setData(uri);
        // The caller must test for result code 4646, not RESULT_OK, before reading the trimmed Uri
        // from the intent data.
        setResult(4646, result);
        finish();

    }

    @Override
    public void cancelAction() {
        videoTrimmer.destroy();
        finish();
    }
}
