// Stand-in for the HTTP request library's retry policy: Volley's DefaultRetryPolicy as is.
package com.a.a;

import com.android.volley.DefaultRetryPolicy;

public class e extends DefaultRetryPolicy {

    public e(int timeoutMs, int maxRetries, float backoff) {
        super(timeoutMs, maxRetries, backoff);
    }
}
