package com.brabenia.streampat;

import android.graphics.Bitmap;

import c.c.a.a_2;

class SongPreviewsBitmapCallback implements a_2.f_2 {

    final SongPreviewsActivity activity;
    final Bitmap bitmap;

    SongPreviewsBitmapCallback(final SongPreviewsActivity activity,
                               final Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public void a() {
        try {
            activity.applyPalette(bitmap);
        } catch (IllegalArgumentException ignored) {}
    }
}
