// Stand-in download manager (see DownloadStatusListener): the retry policy, one retry after a
// failed try.
package com.thin.downloadmanager;

public class DefaultRetryPolicy {

    final int timeoutMillis;
    final int retries;

    public DefaultRetryPolicy() {
        this(5000, 1);
    }

    public DefaultRetryPolicy(int timeoutMillis, int retries) {
        this.timeoutMillis = timeoutMillis;
        this.retries = retries;
    }
}
