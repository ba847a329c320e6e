/*
 * Draws the library's round image with a 3 dp border and 8 dp elevation. setShadowColor tints both
 * the ambient and the spot outline shadows.
 */
package com.brabenia.streampat.widgets;

import android.content.Context;
import android.util.AttributeSet;

/** Round album art with a coloured border and a coloured shadow. */
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2.75 this is 8.25, cast down to 8 px.
        setBorderWidth((int) (3 * density));
        setElevation(8 * density);
    }

    public void setShadowColor(int color) {
        setOutlineAmbientShadowColor(color);
        setOutlineSpotShadowColor(color);
    }
}
