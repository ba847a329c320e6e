/*
 * Carries a decoded bitmap to the search activity and passes it to applyPalette when AsyncJob runs
 * this job on the main thread.
 */
package com.brabenia.streampat;

import android.graphics.Bitmap;

import com.arasthel.asyncjob.AsyncJob;

class SearchBitmapCallback implements AsyncJob.OnMainThreadJob {

    final SearchActivity activity;
    final Bitmap bitmap;

    SearchBitmapCallback(final SearchActivity activity,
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
