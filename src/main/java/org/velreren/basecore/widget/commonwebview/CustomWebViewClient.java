/*
 * Keeps the CommonWebViewNew chrome in step with page loading. At each page start it hides the
 * empty layout, resets the share and right-menu state and shows progress. At each finish it hides
 * progress, refreshes the buttons and, when enabled, injects a window.onerror hook; a load error
 * shows the empty layout. The client forwards everything to the CommonWebViewNew given to its
 * constructor.
 */
package org.velreren.basecore.widget.commonwebview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.velreren.android.corejar.debug.DebugLog;

/**
 * 页面开始、结束、出错时更新 CommonWebViewNew 的标题栏、右侧菜单、进度和空页面
 */
public class CustomWebViewClient extends WebViewClient {
    private static final String TAG = "CustomWebViewClient";
    /**
     * 把网页的 JS 错误交给 qyJsError（CommonJSErrorCollector）
     */
    private static final String CATCH_JS_ERROR = "window.onerror=function(msg,url,line){"
            + "if(window.qyJsError){qyJsError.onError(String(msg),String(url),String(line));}};";

    private CommonWebViewNew mCommonWebView;

    public CustomWebViewClient(Activity activity, CommonWebViewNew commonWebView) {
        this.mCommonWebView = commonWebView;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        DebugLog.log(TAG, "onPageStarted: " + url);
        // Undoes setEmptyLayout(true) from an earlier onReceivedError, so each new load starts
        // with the web content shown.
        mCommonWebView.setEmptyLayout(false);
        mCommonWebView.clearWebViewShareItem();
        mCommonWebView.initRightMenu();
        mCommonWebView.setProgressVisibility(true);
        mCommonWebView.refreshCloseTV();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        DebugLog.log(TAG, "onPageFinished: " + url);
        mCommonWebView.setProgressVisibility(false);
        mCommonWebView.refreshCloseTV();
        mCommonWebView.showShareButtonIfNeed();
        mCommonWebView.showDebugModel();
        if (mCommonWebView.isCatchJSError()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The hook is injected after every finished load because each new page starts with
                // a fresh window object. evaluateJavascript exists only from KitKat (API 19), so
                // older versions run the same script through a javascript: URL.
                view.evaluateJavascript(CATCH_JS_ERROR, null);
            } else {
                view.loadUrl("javascript:" + CATCH_JS_ERROR);
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        DebugLog.log(TAG, "onReceivedError: " + errorCode + " " + description + " " + failingUrl);
        mCommonWebView.setEmptyLayout(true);
    }
}
