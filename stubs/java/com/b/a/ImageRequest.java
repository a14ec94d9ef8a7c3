// Stand-in for the second image loader's request builder: takes an options object and a target,
// handed on to a Picasso RequestCreator.
package com.b.a;

import android.widget.ImageView;

import com.b.a.g.e;
import com.squareup.picasso.RequestCreator;

public class ImageRequest {

    private final RequestCreator creator;
    private e options;

    ImageRequest(RequestCreator creator) {
        this.creator = creator;
    }

    /** Sets the options; the last ones given are applied when loading. */
    public ImageRequest a(e options) {
        this.options = options;
        return this;
    }

    /** Loads the image into the view. */
    public void a(ImageView target) {
        if (options != null) {
            options.applyTo(creator);
        }
        creator.into(target);
    }
}
