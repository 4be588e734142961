/*
 * Provides entry and exit tracing hooks that take either a name or a WebView; every call does
 * nothing.
 */
package com.velreren.video;

import android.webkit.WebView;

public class QYApmAdapter {
    public static void traceEnter(String name) {
    }
    public static void traceLeave(String name) {
    }
    public static void traceEnter(WebView webView) {
    }
    public static void traceLeave(WebView webView) {
    }
}
