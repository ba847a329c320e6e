/*
 * Main-thread job whose constructor ignores its activity and whose run does nothing.
 */
package com.brabenia.streampat;

import com.arasthel.asyncjob.AsyncJob;

class MixSongsCallback implements AsyncJob.OnMainThreadJob {

    MixSongsCallback(final MixSongsActivity activity) {}

    @Override
    public void doInUIThread() {
    }
}
