/*
 * Paints the accent colour over the left part of the view, with its width set by the percentage
 * given to setLineProgress.
 */
package com.brabenia.streampat.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brabenia.streampat.R;

/** A thin bar filled from the left to the given percentage. */
public class LineProgress extends View {
    private final Paint paint = new Paint();
    private int lineProgress;

    public LineProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(context.getResources().getColor(R.color.colorAccent));
    }

    public void setLineProgress(int percent) {
        // Clamped to 0..100, so 150 fills the full width and -5 draws nothing.
        lineProgress = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A width of 400 at 25 percent fills 0 to 100 px.
        canvas.drawRect(0, 0, getWidth() * lineProgress / 100f, getHeight(), paint);
    }
}
