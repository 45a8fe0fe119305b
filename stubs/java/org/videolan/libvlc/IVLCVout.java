// Stand-in for libVLC's IVLCVout video output (org.videolan.libvlc); not the real library.
package org.videolan.libvlc;

import android.view.SurfaceView;

/**
 * Declares only part of libVLC's IVLCVout; members such as areViewsAttached are absent here.
 */
public interface IVLCVout {
    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height,
                              int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    void setVideoView(SurfaceView videoView);

    /** Throws IllegalStateException when no video view was set. */
    void attachViews();

    void detachViews();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    void setWindowSize(int width, int height);
}
