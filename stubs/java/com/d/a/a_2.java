// Stand-in download manager (see f): a_2 is the retry policy, one retry after a failed try.
package com.d.a;

public class a_2 {

    final int timeoutMillis;
    final int retries;

    public a_2() {
        this(5000, 1);
    }

    public a_2(int timeoutMillis, int retries) {
        this.timeoutMillis = timeoutMillis;
        this.retries = retries;
    }
}
