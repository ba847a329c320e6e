/*
 * On dialog dismissal, returns the upload activity to its idle state only when the progress dialog
 * reports that it has finished.
 */
package com.brabenia.streampat;

import android.content.DialogInterface;

class UploadAlbumDismissListener implements DialogInterface.OnDismissListener {

    final UploadAlbumActivity activity;

    UploadAlbumDismissListener(final UploadAlbumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // A dismissal before the upload finishes leaves isSaving and currentIndex untouched, so
        // saving can continue from the current index.
        if (activity.uploadProgressDialog.finished) {
            activity.isSaving = false;
            activity.currentIndex = 0;
        }
    }
}
