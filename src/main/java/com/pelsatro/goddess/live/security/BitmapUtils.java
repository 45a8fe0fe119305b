/*
 * Decodes an image file at a path into a Bitmap, returning null when decoding fails or throws.
 */
package com.pelsatro.goddess.live.security;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    public static Bitmap decodeBitmap(String path) {
        Bitmap b = null;
        try {
            b = BitmapFactory.decodeFile(path);
        } catch (Exception e) {
        }
        return b;
    }


}
