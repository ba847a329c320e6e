/*
 * Plays an intro video from a remote address in a player view, and opens MainActivity as soon as
 * the user taps the surrounding layout.
 */
package com.brabenia.streampat.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brabenia.streampat.R;
import com.brabenia.streampat.helpers.AppUtils;
import com.fenledor.library.AndExoPlayerView;

public class IntroVideoActivity extends AppCompatActivity {

    private AndExoPlayerView andExoPlayerView;
    private ConstraintLayout constraintLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_video);

        constraintLayout = findViewById(R.id.constraintLayout);
        andExoPlayerView = findViewById(R.id.andExoPlayerView);
        // The source is set once in onCreate, so recreating the activity sets it again from the
        // start.
        andExoPlayerView.setSource("https://media.example/videos/introduction_video/Introduction_video.mp4");

        // Nothing waits for the video to end: a tap at any moment moves on to MainActivity through
        // AppUtils.startActivityClearTask.
        constraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.startActivityClearTask(IntroVideoActivity.this, MainActivity.class);
            }
        });
    }
}
