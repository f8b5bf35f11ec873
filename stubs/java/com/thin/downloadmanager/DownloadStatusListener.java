// Stand-in for the ThinDownloadManager download library (outside code that no registry
// serves), written from its calls in ShareHelper: a request's listener.
package com.thin.downloadmanager;

public interface DownloadStatusListener {
    /** The download is complete. */
    void onDownloadComplete(int downloadId);

    /** The download failed. */
    void onDownloadFailed(int downloadId, int errorCode, String errorMessage);

    /** Progress, in bytes and percent. */
    void onProgress(int downloadId, long totalBytes, long downloadedBytes, int progress);
}
