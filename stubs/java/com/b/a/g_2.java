// Stand-in for the second image loader's request priority; mapped by name to Picasso's Priority.
package com.b.a;

public enum g_2 {
    HIGH
}
