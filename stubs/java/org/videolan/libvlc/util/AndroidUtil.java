// Stand-in for libVLC's AndroidUtil (org.videolan.libvlc.util); not the real library.
package org.videolan.libvlc.util;

import android.os.Build;

public class AndroidUtil {
    public static boolean isJellyBeanMR1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
}
