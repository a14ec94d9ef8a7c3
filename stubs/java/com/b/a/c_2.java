// Stand-in for the second image loader: hands requests on to Picasso.
package com.b.a;

import android.content.Context;

import com.squareup.picasso.Picasso;

public class c_2 {

    private final Picasso picasso;

    private c_2(Picasso picasso) {
        this.picasso = picasso;
    }

    public static c_2 b(Context context) {
        return new c_2(Picasso.with(context));
    }

    /** Starts a request for the image at the URL. */
    public ImageRequest a(String url) {
        return new ImageRequest(picasso.load(url));
    }

    /** Starts a request for a drawable resource of the app. */
    public ImageRequest a(int resourceId) {
        return new ImageRequest(picasso.load(resourceId));
    }
}
