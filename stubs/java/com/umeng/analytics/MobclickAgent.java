// Stand-in for the Umeng analytics SDK (MobclickAgent); not the real library. Sends nothing,
// only logs when debug mode is on.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    private static volatile boolean debug;

    public enum EScenarioType {
        E_UM_ANALYTICS_OEM
    }

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void enableEncrypt(boolean enable) {
        log("enableEncrypt " + enable);
    }

    public static void setCatchUncaughtExceptions(boolean enable) {
        log("setCatchUncaughtExceptions " + enable);
    }

    public static void setScenarioType(Context context, EScenarioType type) {
        log("setScenarioType " + type);
    }

    public static void onPageStart(String page) {
        log("onPageStart " + page);
    }

    public static void onPageEnd(String page) {
        log("onPageEnd " + page);
    }

    public static void onResume(Context context) {
        log("onResume");
    }

    public static void onPause(Context context) {
        log("onPause");
    }

    public static void onProfileSignOff() {
        log("onProfileSignOff");
    }

    /**
     * This only logs; the Umeng SDK records the error for upload.
     */
    public static void reportError(Context context, String error) {
        log("reportError " + error);
    }

    private static void log(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }
}
