// Stand-in for the HTTP request library's listener holder: response and error callback types
// used by the request classes in com.a.a.a.
package com.a.a;

public final class p {

    private p() {
    }

    /** Receives a parsed response. */
    public interface b<T> {
        void a(T response);
    }

    /** Receives a failed request's error. */
    public interface a {
        void a(u error);
    }
}
