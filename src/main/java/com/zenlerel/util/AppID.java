/*
 * Static helpers that describe the running app and the device as plain strings, one string per
 * call.
 */
package com.zenlerel.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * What FiveStarsDialog puts into the subject of its feedback mail.
 */
public final class AppID {
    private AppID() {
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty version instead of an exception lets the caller still build its text.
            return "";
        }
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getAndroidVersion() {
        // For example, "9 (API 28)".
        return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
