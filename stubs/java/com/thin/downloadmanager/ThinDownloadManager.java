// Stand-in download manager (see DownloadStatusListener): runs requests on a pool of threads,
// higher priority first, and tells each request's listener on the main thread.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {

    private static final AtomicInteger ids = new AtomicInteger();
    private final ThreadPoolExecutor executor;
    private final Handler main = new Handler(Looper.getMainLooper());

    public ThinDownloadManager(int threads) {
        executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
    }

    private abstract static class Job implements Runnable, Comparable<Job> {
        final DownloadRequest request;

        Job(DownloadRequest request) {
            this.request = request;
        }

        @Override
        public int compareTo(Job other) {
            return other.request.priority.ordinal() - request.priority.ordinal();
        }
    }

    /** Queues the request and returns its id. */
    public int add(final DownloadRequest request) {
        request.id = ids.incrementAndGet();
        executor.execute(new Job(request) {
            @Override
            public void run() {
                String error = null;
                for (int attempt = 0; attempt <= request.retryPolicy.retries; attempt++) {
                    error = download(request);
                    if (error == null) {
                        break;
                    }
                }
                final String failure = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (request.listener == null) {
                            return;
                        }
                        if (failure == null) {
                            request.listener.onDownloadComplete(request.id);
                        } else {
                            // This stub always reports error code 1, with the exception text or
                            // the HTTP status as the message, whatever went wrong. The
                            // ThinDownloadManager library instead passes one of its own error-code
                            // constants, so that a listener can tell the kind of failure apart.
                            request.listener.onDownloadFailed(request.id, 1, failure);
                        }
                    }
                });
            }
        });
        return request.id;
    }

    private String download(final DownloadRequest request) {
        File target = new File(request.destination.getPath());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
            connection.setConnectTimeout(request.retryPolicy.timeoutMillis);
            connection.setReadTimeout(request.retryPolicy.timeoutMillis);
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (connection.getResponseCode() / 100 != 2) {
                return "HTTP " + connection.getResponseCode();
            }
            final long total = connection.getContentLength();
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            long done = 0;
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
                done += n;
                final long downloaded = done;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (request.listener != null) {
                            request.listener.onProgress(request.id, total, downloaded,
                                    total > 0 ? (int) (100 * downloaded / total) : -1);
                        }
                    }
                });
            }
            out.close();
            in.close();
            return null;
        } catch (Exception e) {
            target.delete();
            return e.toString();
        }
    }
}
