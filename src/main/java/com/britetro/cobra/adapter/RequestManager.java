package com.britetro.cobra.adapter;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one request queue the app shares, built on the application context so it outlives
 * the screens that add to it.
 */
public class RequestManager {

    private static RequestManager instance;
    private RequestQueue requestQueue;

    private RequestManager(Context context) {
        // Built on the application context, so the queue holds no reference to the screen that
        // first asked for it.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so two threads cannot each build a queue. Only the first caller's context is
     * ever used.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
