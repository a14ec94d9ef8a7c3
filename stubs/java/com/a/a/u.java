// Stand-in for the HTTP request library's error type: wraps the Volley error as its cause.
package com.a.a;

public class u extends Exception {

    private static final long serialVersionUID = 1L;

    public u(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
