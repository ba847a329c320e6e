/*
 * Main-thread job that ignores its activity argument and does nothing when run.
 */
package com.brabenia.streampat;

import com.arasthel.asyncjob.AsyncJob;

class UploadAlbumCompleteCallback implements AsyncJob.OnMainThreadJob {

    UploadAlbumCompleteCallback(final UploadAlbumActivity activity) {}

    @Override
    public void doInUIThread() {
    }
}
