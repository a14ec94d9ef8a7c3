// Stand-in for the HTTP request library's queue factory: a new started Volley queue per call.
package com.a.a.a;

import android.content.Context;

import com.a.a.o;
import com.android.volley.toolbox.Volley;

public final class p {

    private p() {
    }

    public static o a(Context context) {
        return new o(Volley.newRequestQueue(context));
    }
}
