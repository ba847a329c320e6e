package com.brabenia.streampat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brabenia.streampat.R;

/** The player's play/pause button: the play icon while paused, the pause icon while playing. */
public class PlayPauseView extends ImageView {

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_INSIDE);
        showPaused();
    }

    public void showPaused() {
        setImageResource(R.drawable.ic_play);
    }

    public void showPlaying() {
        setImageResource(R.drawable.ic_pause);
    }
}
