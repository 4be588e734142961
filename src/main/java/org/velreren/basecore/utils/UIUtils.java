/*
 * Converts dp to pixels by delegating to ScreenTool.dip2px.
 */
package org.velreren.basecore.utils;

import android.content.Context;

/**
 * 界面尺寸工具
 */
public class UIUtils {

    public static int dip2px(Context context, float dp) {
        return ScreenTool.dip2px(context, dp);
    }
}
