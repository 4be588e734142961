/*
 * Receives JavaScript errors from a web page and writes them to the error log.
 */
package org.velreren.basecore.widget.commonwebview;

import android.webkit.JavascriptInterface;

import org.velreren.android.corejar.debug.DebugLog;

/**
 * 网页 JS 错误的收集接口，以 qyJsError 注入网页，由 CustomWebViewClient 挂到 window.onerror
 */
public class CommonJSErrorCollector {
    private static final String TAG = "CommonJSErrorCollector";

    /**
     * Callable from page script; the line number arrives as a string.
     */
    @JavascriptInterface
    public void onError(String message, String url, String line) {
        DebugLog.e(TAG, "js error: " + message + " at " + url + ":" + line);
    }
}
