/*
 * Main-thread job that ignores its activity argument and does nothing when run.
 */
package com.brabenia.streampat;

import com.arasthel.asyncjob.AsyncJob;

class UploadAlbumStatusCallback implements AsyncJob.OnMainThreadJob {

    UploadAlbumStatusCallback(final UploadAlbumActivity activity) {}

    @Override
    public void doInUIThread() {
    }
}
