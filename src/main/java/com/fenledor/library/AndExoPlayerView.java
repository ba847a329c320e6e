/*
 * Lays a full-size SurfaceView under a centred, transparent button and drives both with one
 * ExoPlayer. The first setSource builds the player and later sources reuse it, so the surface and
 * the icon listener are attached only once. onDetachedFromWindow releases the player and clears
 * the field, so a later setSource builds a fresh one. Until a source is set, the button and
 * setPlayWhenReady do nothing.
 */
package com.fenledor.library;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.brabenia.streampat.R;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;

/** Plays a video source with ExoPlayer on a surface; a button in the middle plays and pauses. */
public class AndExoPlayerView extends FrameLayout {

    private final SurfaceView surfaceView;
    private final ImageButton playPauseButton;
    private ExoPlayer player;

    public AndExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        playPauseButton = new ImageButton(context);
        playPauseButton.setBackgroundColor(Color.TRANSPARENT);
        playPauseButton.setImageResource(R.drawable.ic_play);
        playPauseButton.setOnClickListener(v -> {
            // Toggles playWhenReady rather than reading isPlaying, so a tap while buffering still
            // flips the request. The icon changes only when playback actually starts or stops.
            if (player != null) player.setPlayWhenReady(!player.getPlayWhenReady());
        });
        addView(playPauseButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setSource(String source) {
        if (player == null) {
            player = new ExoPlayer.Builder(getContext()).build();
            player.setVideoSurfaceView(surfaceView);
            player.addListener(new Player.Listener() {
                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    playPauseButton.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
                }
            });
        }
        player.setMediaItem(MediaItem.fromUri(source));
        // prepare loads the item but does not start it; playback begins once playWhenReady is
        // true.
        player.prepare();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (player != null) player.setPlayWhenReady(playWhenReady);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
