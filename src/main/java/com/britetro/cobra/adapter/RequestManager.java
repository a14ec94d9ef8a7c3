package com.britetro.cobra.adapter;

import android.content.Context;

import com.a.a.a.p;
import com.a.a.o;
import com.android.volley.Request;

/**
 * Holds the one request queue the app shares, built on the application context so it outlives
 * the screens that add to it.
 */
public class RequestManager {

    private static RequestManager instance;
    private o requestQueue;

    private RequestManager(Context context) {
        requestQueue = p.a(context.getApplicationContext());
    }

    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public o getRequestQueue() {
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.a(request);
    }
}
