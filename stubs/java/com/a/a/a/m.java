// Stand-in for the HTTP request library's JSON-object request: a Volley JsonObjectRequest whose
// callbacks go to the library's listener types.
package com.a.a.a;

import com.a.a.e;
import com.a.a.u;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class m extends JsonObjectRequest {

    public m(int method, String url, JSONObject body, final com.a.a.p.b<JSONObject> listener,
            final com.a.a.p.a errorListener) {
        super(method, url, body,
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
    public m a(e retryPolicy) {
        setRetryPolicy(retryPolicy);
        return this;
    }
}
