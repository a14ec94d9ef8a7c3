// Stand-in for the HTTP request library's JSON-array request: a Volley JsonArrayRequest (GET)
// whose callbacks go to the library's listener types.
package com.a.a.a;

import com.a.a.e;
import com.a.a.u;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;

public class l extends JsonArrayRequest {

    public l(String url, final com.a.a.p.b<JSONArray> listener, final com.a.a.p.a errorListener) {
        super(url,
                response -> {
                    if (listener != null) {
                        listener.a(response);
                    }
                },
                error -> {
                    if (errorListener != null) {
                        errorListener.a(new u(error));
                    }
                });
    }

    /** Sets the retry policy and returns this request. */
    public l a(e retryPolicy) {
        setRetryPolicy(retryPolicy);
        return this;
    }
}
