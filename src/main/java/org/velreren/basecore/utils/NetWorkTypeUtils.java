/*
 * Reports the active network and its type name. A missing context, a missing service, an
 * unavailable network or any exception all count as no network.
 */
package org.velreren.basecore.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具
 */
public class NetWorkTypeUtils {

    /**
     * 当前可用的网络，无网络时为 null
     */
    public static NetworkInfo getAvailableNetWorkInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            // The lookup is wrapped in try, so any runtime error gives null instead of
            // propagating.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isAvailable() ? info : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 当前网络类型名（如 WIFI、MOBILE），无网络时为 null
     */
    public static String getNetWorkApnType(Context context) {
        NetworkInfo info = getAvailableNetWorkInfo(context);
        return info == null ? null : info.getTypeName();
    }
}
