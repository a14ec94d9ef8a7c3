// Stand-in for the first image loader's request builder: placeholder, error image and target,
// handed on to a Picasso RequestCreator.
package com.c.a;

import android.widget.ImageView;

import com.squareup.picasso.RequestCreator;

public class ImageRequest {

    private final RequestCreator creator;

    ImageRequest(RequestCreator creator) {
        this.creator = creator;
    }

    /** Sets the image shown while loading. */
    public ImageRequest a(int placeholderRes) {
        creator.placeholder(placeholderRes);
        return this;
    }

    /** Sets the image shown when loading fails. */
    public ImageRequest b(int errorRes) {
        creator.error(errorRes);
        return this;
    }

    /** Loads the image into the view. */
    public void a(ImageView target) {
        creator.into(target);
    }
}
