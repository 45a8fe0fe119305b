// Stand-in for libVLC's LibVLC instance (org.videolan.libvlc); not the real library.
// Holds the context and options only; there is no native engine behind it.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LibVLC {
    private final Context context;
    private final List<String> options;

    public LibVLC(Context context) {
        this(context, null);
    }

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<String>(options));
    }

    /**
     * Empty here, whereas libVLC's release frees the native instance.
     */
    public void release() {
    }
}
