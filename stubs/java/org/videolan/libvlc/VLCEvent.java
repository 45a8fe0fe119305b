// Stand-in for libVLC's VLCEvent (org.videolan.libvlc); not the real library.
package org.videolan.libvlc;

/**
 * Carries only the type; libVLC's VLCEvent also holds the event arguments.
 */
public abstract class VLCEvent {
    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }
}
