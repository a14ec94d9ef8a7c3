// Stand-in for the video library's engine instance: keeps the options it was made with; no video
// is decoded.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {

    private final ArrayList<String> options;
    private boolean released;

    public LibVLC(Context context, ArrayList<String> options) {
        this.options = options == null ? new ArrayList<String>() : new ArrayList<>(options);
    }

    public void release() {
        released = true;
    }
}
