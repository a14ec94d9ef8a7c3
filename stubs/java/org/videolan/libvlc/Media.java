// Stand-in for the video library's media item: the address of a stream to play.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {

    private final LibVLC libVLC;
    private final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }
}
