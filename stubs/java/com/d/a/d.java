// Stand-in download manager (see f): d is a download request, built in chained calls.
package com.d.a;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class d {

    /** How soon the manager takes it up. */
    public enum a_2 {
        LOW, NORMAL, HIGH, IMMEDIATE
    }

    final Uri uri;
    final Map<String, String> headers = new LinkedHashMap<String, String>();
    com.d.a.a_2 retryPolicy = new com.d.a.a_2();
    Uri destination;
    a_2 priority = a_2.NORMAL;
    f listener;
    int id;

    public d(Uri uri) {
        this.uri = uri;
    }

    /** A request header. */
    public d a(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public d a(com.d.a.a_2 retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    /** Where the file is written. */
    public d b(Uri destination) {
        this.destination = destination;
        return this;
    }

    public d a(a_2 priority) {
        this.priority = priority;
        return this;
    }

    public d a(f listener) {
        this.listener = listener;
        return this;
    }
}
