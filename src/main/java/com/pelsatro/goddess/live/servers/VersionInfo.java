/*
 * Reads the installed package's version name and code through PackageManager and wraps them in a
 * Version, storing the code as a decimal string. UpdateChecker parses that string back into an int
 * to compare with the server's latest code.
 */
package com.pelsatro.goddess.live.servers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pelsatro.goddess.live.bean.Version;
import com.pelsatro.goddess.publics.TVApplication;

public class VersionInfo {

    /**
     * Returns null when the version name is null or empty, or when the lookup throws. For
     * versionCode 37 and name "1.2", the result has code "37" and name "1.2". Needs
     * TVApplication.onCreate to have set the instance.
     */
    public static Version getVersionInfo() {
        Context app = TVApplication.getInstance();
        String versionName = null;
        Version appVersion = null;
        try {
            PackageManager packageManager = app.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(app.getPackageName(), 0);
            versionName = packInfo.versionName;
            int versionCodeInt = packInfo.versionCode;
            if (versionName != null && versionName.length() > 0) {
                appVersion = new Version();
                appVersion.setName(versionName);
                appVersion.setCode(versionCodeInt + "");
            }

        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }

        return appVersion;
    }


}
