// Stand-in for the second image loader's disk-cache strategy. The one constant means "cache
// everything", which is what Picasso does anyway, so it changes nothing.
package com.b.a.c.b;

public final class i {

    public static final i a = new i();

    private i() {
    }
}
