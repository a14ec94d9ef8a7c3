// Stand-in for the video library's video output: the surface the player would draw on.
package org.videolan.libvlc;

import android.view.SurfaceView;

public interface IVLCVout {

    void setVideoView(SurfaceView videoView);

    void attachViews();

    void detachViews();

    void addCallback(Callback callback);

    void setWindowSize(int width, int height);

    /** Told when the output's surfaces are attached or detached. */
    interface Callback {
        void onSurfacesCreated(IVLCVout vout);

        void onSurfacesDestroyed(IVLCVout vout);
    }
}
