/*
 * Converts dp to pixels and reads the screen width in pixels.
 */
package org.velreren.basecore.utils;

import android.content.Context;

/**
 * 屏幕尺寸工具
 */
public class ScreenTool {

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds the result: 3dp at density 2.75 gives 8.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
