/*
 * Decodes launcher_bg.png from the disk cache dir on each call; a missing file gives null, and
 * decodeFile also returns null for an image it cannot read.
 */
package com.pelsatro.goddess.live.servers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelsatro.goddess.publics.CacheUtils;
import com.pelsatro.goddess.publics.TVApplication;

import java.io.File;

/**
 * The launcher background saved in the disk cache dir, if there is one.
 */
public class LauncherBackground {

    public Bitmap getBitmap() {
        File file = new File(CacheUtils.getDiskCacheDir(TVApplication.getInstance(), true), "launcher_bg.png");
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }
}
