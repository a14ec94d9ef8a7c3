// Stand-in for the first image loader: hands requests on to Picasso.
package com.c.a;

import android.content.Context;

import com.squareup.picasso.Picasso;

public class t {

    private final Picasso picasso;

    private t(Picasso picasso) {
        this.picasso = picasso;
    }

    public static t a(Context context) {
        return new t(Picasso.with(context));
    }

    /** Starts a request for the image at the URL. */
    public ImageRequest a(String url) {
        return new ImageRequest(picasso.load(url));
    }
}
