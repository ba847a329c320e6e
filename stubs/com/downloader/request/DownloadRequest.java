// Stand-in for the PRDownloader library's download: fetches the URL over HttpURLConnection on a background thread into dirPath/fileName and reports on the main thread.
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;

import com.downloader.Error;
import com.downloader.OnDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadRequest {
    private final DownloadRequestBuilder b;

    DownloadRequest(DownloadRequestBuilder b) {
        this.b = b;
    }

    public int start(OnDownloadListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        // Each request gets its own thread at once, with no queue, and the returned id cannot
        // pause, resume or cancel it, unlike PRDownloader, whose ids drive pause, resume and
        // cancel.
        new Thread(() -> {
            Error error = null;
            File file = new File(b.dirPath, b.fileName), temp = new File(file.getPath() + ".temp");
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(b.url).openConnection();
                if (c.getResponseCode() >= 400) {
                    error = new Error(c.getResponseCode() + " " + c.getResponseMessage());
                } else {
                    temp.getParentFile().mkdirs();
                    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    }
                    if (!temp.renameTo(file)) error = new Error("cannot write " + file);
                }
                c.disconnect();
            } catch (Exception e) {
                error = new Error(e.toString());
            }
            final Error result = error;
            main.post(() -> {
                if (result == null) listener.onDownloadComplete();
                else listener.onError(result);
            });
        }).start();
        return (b.url + b.dirPath + b.fileName).hashCode();
    }
}
