/*
 * Locates the app's hidden ".goddess" cache folder on external storage, and deletes app data such
 * as cache files, databases, shared preferences and files. getDiskCacheDir and
 * createExternalCacheDir decide the folder. deleteDirectory removes a whole tree, while
 * deleteChildren removes only one level, so directories that still contain files survive it.
 * clearCache and clearLocalData combine these into the two reset paths.
 */
package com.pelsatro.goddess.publics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.nostra13.universalimageloader.utils.L;

import java.io.File;
import java.io.IOException;

public class CacheUtils {

    /**
     * Both branches resolve to the same ".goddess" folder at the external storage root.
     * preferExternal, mounted storage and write permission only decide whether the folder and its
     * .nomedia marker are created first. The result is never null.
     */
    public static File getDiskCacheDir(Context context, boolean preferExternal) {
        File appCacheDir = null;
        String externalStorageState = "";
        try {
            // If the state lookup throws, the state stays empty, the mounted check fails and the
            // fallback path is used.
            externalStorageState = Environment.getExternalStorageState();
        } catch (NullPointerException e) {
        } catch (IncompatibleClassChangeError e) {
        }
        if (preferExternal && Environment.MEDIA_MOUNTED.equals(externalStorageState) && hasStoragePermission(context)) {
            appCacheDir = createExternalCacheDir(context);
            LogUtil.info("------appCacheDir-------");
        }
        if (appCacheDir == null) {
        	String cacheDirPath = Environment.getExternalStorageDirectory() + "/.goddess";
            LogUtil.info("Can't define system cache directory! '%s' will be used."+cacheDirPath);
            // The fallback path is returned without creating the folder.
            appCacheDir = new File(Environment.getExternalStorageDirectory(), ".goddess");
        }
        return appCacheDir;
    }

    /**
     * Creates the folder with an empty .nomedia marker, which tells media scanners to skip it.
     * Returns null only when mkdirs fails; an existing folder is returned untouched.
     */
    private static File createExternalCacheDir(Context context) {
        File appCacheDir = new File(Environment.getExternalStorageDirectory(), ".goddess");
        if (!appCacheDir.exists()) {
            if (!appCacheDir.mkdirs()) {
                L.w("Unable to create external cache directory");
                return null;
            }
            try {
                new File(appCacheDir, ".nomedia").createNewFile();
            } catch (IOException e) {
                L.i("Can't create \".nomedia\" file in application external cache directory");
            }
        }
        return appCacheDir;
    }

    private static boolean hasStoragePermission(Context context) {
        // Checks whether the calling process or this app holds WRITE_EXTERNAL_STORAGE.
        int perm = context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return perm == PackageManager.PERMISSION_GRANTED;
    }
    
    
    /*
	 * 删除文件夹里面的所有文件
	 * path 要删除的文件夹的所在位置
	 */
	 public static void deleteDirectory(String path) {
        // 添加文件夹判断
        File dirFile = new File(path);
        // The null check never triggers; missing paths and plain files return without deleting
        // anything.
        if (dirFile == null || !dirFile.exists() || !dirFile.isDirectory()) {
            return;
        }

        // Files are deleted first and subfolders recurse, so each folder is empty when its own
        // delete runs; File.delete does not remove non-empty directories.
        for (File file : dirFile.listFiles()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                deleteDirectory(file.getPath());
            }
        }
        dirFile.delete();
    }
	
	
	/**
     * 清除本应用SharedPreference（设置）
     */
    public static void clearSharedPreferences(Context mContext) {
        // Targets the default preferences file, named as the package name plus "_preferences.xml",
        // under the fixed data path.
        File file = new File("/data/data/" + mContext.getPackageName() + "/shared_prefs/"
                + mContext.getPackageName() + "_preferences.xml");
        file.delete();
        LogUtil.info("清除本应用SharedPreference");
    }

    /**
     * 清除/data/data/com.xxx.xxx/shared_prefs目录内所有文件
     *
     * @param context
     */
    public static void clearSharedPrefsDir(Context context) {
        File dir = new File("/data/data/" + context.getPackageName()
                + "/shared_prefs");
        // Only the top level is removed; non-empty subfolders remain.
        deleteChildren(dir);
    }

    /**
     * 清除数据缓存
     */
    public static void clearCacheDir(Context context) {
        deleteChildren(context.getCacheDir());
    }
    
    /**
     * 清除/data/data/com.xxx.xxx/databases下的所有数据库文件
     *
     * @param context
     */
    public static void clearDatabases(Context context) {
        File dir = new File("/data/data/" + context.getPackageName()
                + "/databases");
        deleteChildren(dir);
    }

    /**
     * 清除/data/data/com.xxx.xxx/files下的内容
     *
     * @param context
     */
    public static void clearFilesDir(Context context) {
        deleteChildren(context.getFilesDir());
    }

    /**
     * 清除外部cache下的内容(/mnt/sdcard/android/data/com.xxx.xxx/cache)
     *
     * @param context
     */
    public static void clearExternalCache(Context context) {
        // getExternalCacheDir can return null, which deleteChildren ignores.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteChildren(context.getExternalCacheDir());
        }
    }

    /**
     * 清除本应用所有的数据
     *
     * @param context
     */
    public static void clearLocalData(Context context) {
        // Clears the external cache, databases, preferences and the files directory, but not the
        // internal cache directory, which clearCache handles.
        clearExternalCache(context);
        clearDatabases(context);
        clearSharedPreferences(context);
        clearSharedPrefsDir(context);
        clearFilesDir(context);
    }

    /**
     * 清除应用缓存
     *
     * @param context
     */
    public static void clearCache(Context context) {
        // Clears the top level of the internal cache, then removes the whole ".goddess" tree
        // including the folder itself. Because getDiskCacheDir never returns null, the null check
        // always passes.
        CacheUtils.clearCacheDir(context);
        String filePath = CacheUtils.getDiskCacheDir(TVApplication.getInstance(),true).toString();
        LogUtil.info("-----------"+filePath);
        if (filePath != null) {
            CacheUtils.deleteDirectory(filePath);
        }

    }

    /**
     * 删除文件夹下一层的文件
     *
     * @param file 要清空的目录
     */
    private static void deleteChildren(File file) {
        // Returns silently for null, missing or non-directory input.
        if (file == null || !file.exists() || !file.isDirectory()){
            return;
        }
        for (File item : file.listFiles()) {
            item.delete();
            LogUtil.info("item:" + item.getPath());
        }
    }

}
