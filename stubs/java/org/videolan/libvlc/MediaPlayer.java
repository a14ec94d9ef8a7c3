// Stand-in for the video library's player: keeps the playing flag, position, aspect ratio and
// scale without decoding anything. play() reports a Playing event; the length stays 0 (unknown).
package org.videolan.libvlc;

import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {

    private final LibVLC libVLC;
    private final Output output = new Output();
    private EventListener listener;
    private Media media;
    private boolean playing;
    private long time;
    private String aspectRatio;
    private float scale;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        this.media = media;
        time = 0;
    }

    public IVLCVout getVLCVout() {
        return output;
    }

    public void play() {
        playing = true;
        // Sent before play() returns, with no Opening or Buffering first, unlike libVLC, which
        // reports events asynchronously.
        send(new Event(Event.Playing));
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
        time = 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void release() {
        stop();
        listener = null;
    }

    public long getTime() {
        // Never advances while playing, unlike the real player.
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /** Length in milliseconds; 0 because nothing is decoded. */
    public long getLength() {
        return 0;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    private void send(Event event) {
        if (listener != null) {
            listener.onEvent((VLCEvent) event);
        }
    }

    /** A player event; type is one of the constants below. */
    public static class Event extends VLCEvent {

        public static final int Opening = 1;
        public static final int Buffering = 2;
        public static final int Playing = 3;
        public static final int EndReached = 4;
        public static final int EncounteredError = 5;

        private final float buffering;

        Event(int type) {
            this(type, 0f);
        }

        Event(int type, float buffering) {
            super(type);
            this.buffering = buffering;
        }

        /** Buffer fill in percent, for Buffering events. */
        public float getBuffering() {
            return buffering;
        }
    }

    /**
     * Receives player events. The player calls the VLCEvent form, which hands player events on to
     * the Event form; a listener overrides whichever form it prefers.
     */
    public interface EventListener {

        default void onEvent(Event event) {
        }

        default void onEvent(VLCEvent event) {
            if (event instanceof Event) {
                onEvent((Event) event);
            }
        }
    }

    // The player's video output: keeps the view and size, and tells callbacks when views are
    // attached or detached.
    private class Output implements IVLCVout {

        private final List<Callback> callbacks = new ArrayList<>();
        private SurfaceView videoView;
        private boolean attached;
        private int width;
        private int height;

        @Override
        public void setVideoView(SurfaceView videoView) {
            this.videoView = videoView;
        }

        @Override
        public void attachViews() {
            if (attached) {
                return;
            }
            attached = true;
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onSurfacesCreated(this);
            }
        }

        @Override
        public void detachViews() {
            if (!attached) {
                return;
            }
            attached = false;
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onSurfacesDestroyed(this);
            }
        }

        @Override
        public void addCallback(Callback callback) {
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
