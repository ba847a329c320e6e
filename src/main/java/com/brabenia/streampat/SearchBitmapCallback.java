package com.brabenia.streampat;

import android.graphics.Bitmap;

import c.c.a.a_2;

class SearchBitmapCallback implements a_2.f_2 {

    final SearchActivity activity;
    final Bitmap bitmap;

    SearchBitmapCallback(final SearchActivity activity,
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
