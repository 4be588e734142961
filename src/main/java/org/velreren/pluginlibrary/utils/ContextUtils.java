/*
 * Context helpers for code that may run as a plugin: the original context is the one given, and
 * host resources are looked up by name in the application's package through getIdentifier.
 */
package org.velreren.pluginlibrary.utils;

import android.content.Context;

/**
 * 插件环境下的 Context 工具；不在插件宿主中运行时，宿主资源即应用自身的资源
 */
public class ContextUtils {

    /**
     * 插件的 Context 在宿主中对应的原始 Context；不在插件宿主中时就是它自己
     */
    public static Context getOriginalContext(Context context) {
        return context;
    }

    public static ResourcesToolForPlugin getHostResourceTool(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new ResourcesToolForPlugin(app.getResources(), app.getPackageName(), app.getClassLoader(), false);
    }
}
