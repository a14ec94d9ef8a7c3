// Stand-in for the HTTP request library's request queue: hands requests on to a Volley
// RequestQueue.
package com.a.a;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class o {

    private final RequestQueue queue;

    public o(RequestQueue queue) {
        this.queue = queue;
    }

    /** Adds the request to the queue and returns it. */
    public <T> Request<T> a(Request<T> request) {
        return queue.add(request);
    }
}
