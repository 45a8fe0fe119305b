/*
 * Returns the context's internal cache directory, and falls back to a ".goddess" folder at the
 * external storage root only when the context returns null.
 */
package com.pelsatro.goddess.publics;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CacheDirUtil {
	// preferExternal is not used: the internal cache directory is always tried first
	public static File getCacheDirectory(Context context, boolean preferExternal) {
		File appCacheDir = null;
		try {
			Environment.getExternalStorageState();
		} catch (NullPointerException e) {
		} catch (IncompatibleClassChangeError e) {
		}
		if (appCacheDir == null) {
			LogUtil.info("------getCacheDir-------");
			appCacheDir = context.getCacheDir();
		}
		// Reached only when getCacheDir returned null; the fallback folder is not created here.
		if (appCacheDir == null) {
			String cacheDirPath = Environment.getExternalStorageDirectory() + "/.goddess";
			LogUtil.info("Can't define system cache directory! '%s' will be used." + cacheDirPath);
			appCacheDir = new File(Environment.getExternalStorageDirectory(), ".goddess");
		}
		return appCacheDir;
	}
}
