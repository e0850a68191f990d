/*
 * Stand-in for the maker's remote-assistance SDK, which cannot be had: the app's version name from
 * PackageManager.
 */
package com.zalnolio.cchelper.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class InfoUtil {
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
