package org.velreren.pluginlibrary.utils;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * 插件环境下的 Context 工具；不在插件宿主中运行时，宿主资源即应用自身的资源
 */
public class ContextUtils {

    /**
     * 去掉包装，返回最底层的 Context
     */
    public static Context getOriginalContext(Context context) {
        while (context instanceof ContextWrapper && ((ContextWrapper) context).getBaseContext() != null
                && !(context instanceof android.app.Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    public static ResourcesToolForPlugin getHostResourceTool(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new ResourcesToolForPlugin(app.getResources(), app.getPackageName(), app.getClassLoader(), false);
    }
}
