/*
 * Runs a script built on the native side inside the page. evaluateJavascript (KitKat and later)
 * takes bare script, so a leading javascript: is stripped, e.g. javascript:foo() runs as foo();
 * older versions load the string as a URL.
 */
package org.velreren.basecore.widget.commonwebview.websocket;

import android.os.Build;
import android.webkit.WebView;

/**
 * 在网页里执行 native 发给 JS 的调用（"javascript:..."）
 */
public class WebViewApiBridge {
    private static final String JS_SCHEME = "javascript:";

    public void onNativeToJsMessageAvailable(WebView webView, String js) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js.startsWith(JS_SCHEME) ? js.substring(JS_SCHEME.length()) : js, null);
        } else {
            webView.loadUrl(js);
        }
    }
}
