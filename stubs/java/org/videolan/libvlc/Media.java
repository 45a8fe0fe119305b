// Stand-in for libVLC's Media (org.videolan.libvlc); not the real library.
// Keeps the location and the options it is given; it parses nothing and sends no events.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    public static class Type {
        public static final int Unknown = 0;
        public static final int File = 1;
        public static final int Stream = 2;
    }

    public static class Event extends VLCEvent {
        protected Event(int type) {
            super(type);
        }
    }

    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    private final LibVLC libVLC;
    private final Uri uri;
    private final java.util.List<String> options = new java.util.ArrayList<String>();
    private volatile EventListener listener;
    private boolean hwDecoder;
    private boolean hwDecoderForced;

    public Media(LibVLC libVLC, Uri uri) {
        if (libVLC == null || uri == null) {
            throw new IllegalArgumentException("libVLC and uri must not be null");
        }
        this.libVLC = libVLC;
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    /** File for file: locations, Unknown without a scheme, Stream otherwise. */
    public int getType() {
        // Decided from the scheme alone, while libVLC's Media reports the type it finds when
        // parsing.
        String scheme = uri.getScheme();
        if (scheme == null) {
            return Type.Unknown;
        }
        return "file".equalsIgnoreCase(scheme) ? Type.File : Type.Stream;
    }

    /**
     * Only records the flags here; libVLC's Media turns them into decoder options on the media.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoder = enabled;
        hwDecoderForced = enabled && force;
    }

    public synchronized void addOption(String option) {
        options.add(option);
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /** The player that took this media keeps it usable, so release() only drops the listener. */
    public void release() {
        listener = null;
    }
}
