// Stand-in for the download manager the app calls under obfuscated names (outside code that no
// registry serves), written from its calls in ShareHelper: f is a request's listener.
package com.d.a;

public interface f {
    /** The download is complete. */
    void a(int downloadId);

    /** The download failed. */
    void a(int downloadId, int errorCode, String errorMessage);

    /** Progress, in bytes and percent. */
    void a(int downloadId, long totalBytes, long downloadedBytes, int progress);
}
