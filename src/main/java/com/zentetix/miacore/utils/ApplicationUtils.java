package com.zentetix.miacore.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Facts about the installed app.
 */
public class ApplicationUtils {

    private static boolean releaseMode = false;

    /**
     * A release build is one that is not debuggable.
     */
    public static void setReleaseMode(Context context) {
        if (context != null && context.getApplicationInfo() != null) {
            releaseMode = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
        }
    }

    /**
     * "" without a context, so it can be appended to preference keys safely.
     */
    public static String getPackageName(Context context) {
        if (context == null) {
            return "";
        }
        return context.getPackageName();
    }
}
