// Stand-in for the AsyncJob library: runs a job on a new background thread, or posts it to the main thread.
package com.arasthel.asyncjob;

import android.os.Handler;
import android.os.Looper;

public class AsyncJob {
    public interface OnBackgroundJob { void doOnBackground(); }

    public interface OnMainThreadJob { void doInUIThread(); }

    public static void doInBackground(OnBackgroundJob job) {
        new Thread(job::doOnBackground).start();
    }

    public static void doOnMainThread(OnMainThreadJob job) {
        new Handler(Looper.getMainLooper()).post(job::doInUIThread);
    }
}
