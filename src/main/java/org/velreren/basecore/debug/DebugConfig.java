package org.velreren.basecore.debug;

/**
 * 调试开关
 */
public class DebugConfig {

    private static boolean sIsDebug = false;

    public static boolean isDebug() {
        return sIsDebug;
    }
}
