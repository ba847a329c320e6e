// Stand-in for the PRDownloader library's request builder.
package com.downloader.request;

public class DownloadRequestBuilder {
    final String url, dirPath, fileName;

    public DownloadRequestBuilder(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    /**
     * Offers no headers, timeouts, priority or tag, which PRDownloader's builder can set.
     */
    public DownloadRequest build() {
        return new DownloadRequest(this);
    }
}
