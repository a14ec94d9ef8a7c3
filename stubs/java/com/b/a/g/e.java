// Stand-in for the second image loader's request options: placeholder, error image, cache
// strategy and priority, applied to a Picasso RequestCreator. f() is only recorded: Picasso's
// fit/crop modes need a measured or resized target, so it is not applied.
package com.b.a.g;

import com.b.a.c.b.i;
import com.b.a.g_2;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class e {

    private boolean fit;
    private int placeholderRes;
    private int errorRes;
    private i cacheStrategy;
    private g_2 priority;

    /** Asks for the image to be fitted to the view (recorded, not applied). */
    public e f() {
        fit = true;
        return this;
    }

    /** Sets the image shown while loading. */
    public e a(int placeholderRes) {
        this.placeholderRes = placeholderRes;
        return this;
    }

    /** Sets the image shown when loading fails. */
    public e b(int errorRes) {
        this.errorRes = errorRes;
        return this;
    }

    /** Sets the disk-cache strategy (Picasso's own caching is kept). */
    public e b(i cacheStrategy) {
        this.cacheStrategy = cacheStrategy;
        return this;
    }

    /** Sets the request priority. */
    public e a(g_2 priority) {
        this.priority = priority;
        return this;
    }

    /** Applies the set options to the Picasso request; zero resources are left out. */
    public RequestCreator applyTo(RequestCreator creator) {
        if (placeholderRes != 0) {
            creator.placeholder(placeholderRes);
        }
        if (errorRes != 0) {
            creator.error(errorRes);
        }
        if (priority != null) {
            creator.priority(Picasso.Priority.valueOf(priority.name()));
        }
        return creator;
    }
}
