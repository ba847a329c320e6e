/*
 * Wraps a SeekBar so that only the end of a drag reports. The value under the thumb when the user
 * lets go reaches the listener, while moves during the drag report nothing. setValue moves the bar
 * without reporting.
 */
package com.brabenia.streampat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/** A bar from min to max holding a value; the value the user lets go at goes to the listener. */
public class Slider extends SeekBar {
    private OnValueChangedListener onValueChangedListener;

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reads the bar's current value at release. With no listener set, the release is
                // ignored.
                if (onValueChangedListener != null) onValueChangedListener.onSeekRequested(getProgress());
            }
        });
    }

    public void setValue(int value) {
        setProgress(value);
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        onValueChangedListener = listener;
    }

    public interface OnValueChangedListener {
        void onSeekRequested(int value);
    }
}
