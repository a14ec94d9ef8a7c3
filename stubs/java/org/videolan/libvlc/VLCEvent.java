// Stand-in for the video library's base event: carries the event type.
package org.videolan.libvlc;

public class VLCEvent {

    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }
}
