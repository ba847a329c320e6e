/*
 * Carries a decoded bitmap to the song previews activity and passes it to applyPalette when
 * AsyncJob runs this job on the main thread.
 */
package com.brabenia.streampat;

import android.graphics.Bitmap;

import com.arasthel.asyncjob.AsyncJob;

class SongPreviewsBitmapCallback implements AsyncJob.OnMainThreadJob {

    final SongPreviewsActivity activity;
    final Bitmap bitmap;

    SongPreviewsBitmapCallback(final SongPreviewsActivity activity,
                               final Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public void doInUIThread() {
        // An IllegalArgumentException from applyPalette is swallowed, so a failed palette step
        // neither crashes nor is reported.
        try {
            activity.applyPalette(bitmap);
        } catch (IllegalArgumentException ignored) {}
    }
}
