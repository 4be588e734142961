/*
 * Stores and reads string values in the private phone_id preferences file, and checks whether the
 * app build is debuggable.
 */
package org.velreren.basecore.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * 通用工具
 */
public class CommonUtils {

    private static final String PHONE_ID_SP = "phone_id";

    public static void savePhoneId(Context context, String key, String value) {
        // apply writes asynchronously, so getPhoneId sees the value at once even though it may not
        // be on disk yet.
        context.getSharedPreferences(PHONE_ID_SP, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getPhoneId(Context context, String key) {
        return context.getSharedPreferences(PHONE_ID_SP, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * app 是可调试的（debuggable）包时才允许进入调试模式
     */
    public static boolean isAvailableDebug(Context context) {
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
