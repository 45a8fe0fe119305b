// Stand-in for libVLC's MediaPlayer (org.videolan.libvlc); not the real library.
// Decodes nothing: it holds the media and reports state changes to its listener on the main
// Looper, as the real player calls listeners on the main thread.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {
    public static class Event extends VLCEvent {
        /**
         * These values differ from libVLC's event codes, so code that compares against the named
         * constants carries over but stored raw numbers do not.
         */
        public static final int Buffering = 1;
        public static final int Playing = 2;
        public static final int Paused = 3;
        public static final int Stopped = 4;
        public static final int EndReached = 5;
        public static final int EncounteredError = 6;

        private final float buffering;

        protected Event(int type) {
            this(type, 0f);
        }

        protected Event(int type, float buffering) {
            super(type);
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    public static class Position {
        public static final int Disable = -1;
    }

    public static class Equalizer {
        public static Equalizer create() {
            return new Equalizer();
        }
    }

    private static final int IDLE = 0, PLAYING = 1, PAUSED = 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private volatile EventListener listener;
    private Media media;
    private int state = IDLE;
    private boolean released;
    private int volume = 100;

    public MediaPlayer(LibVLC libVLC) {
        if (libVLC == null) {
            throw new IllegalArgumentException("libVLC must not be null");
        }
    }

    /** Accepts any non-empty module name. */
    public boolean setAudioOutput(String aout) {
        return aout != null && aout.length() > 0;
    }

    public boolean setAudioOutputDevice(String id) {
        return id != null && id.length() > 0;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public synchronized void setMedia(Media media) {
        this.media = media;
        state = IDLE;
    }

    public synchronized Media getMedia() {
        return media;
    }

    /**
     * Always reports success and keeps nothing; libVLC applies the equalizer to playback.
     */
    public boolean setEqualizer(Equalizer equalizer) {
        return true;
    }

    /**
     * Empty here; libVLC shows the media title on the video.
     */
    public void setVideoTitleDisplay(int position, int timeout) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * With a media set: Buffering 100 then Playing, or EncounteredError when the media's
     * location has no scheme. Without a media, or when already playing, nothing happens.
     */
    public synchronized void play() {
        if (released || media == null || state == PLAYING) {
            return;
        }
        if (media.getUri().getScheme() == null) {
            state = IDLE;
            post(new Event(Event.EncounteredError));
            return;
        }
        state = PLAYING;
        post(new Event(Event.Buffering, 100f));
        post(new Event(Event.Playing));
    }

    public synchronized void pause() {
        if (state == PLAYING) {
            state = PAUSED;
            post(new Event(Event.Paused));
        }
    }

    public synchronized void stop() {
        if (state != IDLE) {
            state = IDLE;
            post(new Event(Event.Stopped));
        }
    }

    public synchronized boolean isPlaying() {
        return state == PLAYING;
    }

    /**
     * Always 0 here; libVLC's player reports the playback position as a fraction from 0 to 1.
     */
    public float getPosition() {
        return 0f;
    }

    public synchronized int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    /** Drops the media and the listener; later calls do nothing. */
    public synchronized void release() {
        released = true;
        state = IDLE;
        media = null;
        listener = null;
        if (vout.attached) {
            vout.detachViews();
        }
    }

    /** The listener is read when the event is delivered, so clearing it drops pending events. */
    private void post(final Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventListener l = listener;
                if (l != null) {
                    l.onEvent(event);
                }
            }
        });
    }

    private static class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<Callback>();
        private SurfaceView view;
        private boolean attached;

        @Override
        public void setVideoView(SurfaceView videoView) {
            view = videoView;
        }

        @Override
        public void attachViews() {
            if (view == null) {
                throw new IllegalStateException("no video view set");
            }
            if (attached) {
                return;
            }
            attached = true;
            for (Callback c : new ArrayList<Callback>(callbacks)) {
                c.onSurfacesCreated(this);
            }
        }

        @Override
        public void detachViews() {
            if (!attached) {
                return;
            }
            attached = false;
            for (Callback c : new ArrayList<Callback>(callbacks)) {
                c.onSurfacesDestroyed(this);
            }
        }

        @Override
        public void addCallback(Callback callback) {
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        /**
         * Empty here; libVLC passes the window size to its video output.
         */
        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}
