/*
 * Process-wide holder for the app's JavaScript bridge and for the currently bound web page and its
 * activity. The page and activity are held weakly and are cleared together by unbindWebView, so
 * the getters may return null after unbinding or after garbage collection.
 */
package org.velreren.basecore.widget.commonwebview;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * 持有 app 的 JS 通信接口和当前显示的 CommonWebViewNew
 */
public class CommonWebViewNewManager {

    private static class SingletonHolder {
        private static CommonWebViewNewManager instance = new CommonWebViewNewManager();
    }

    public static CommonWebViewNewManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Held strongly, unlike the page and activity, so it stays set until it is replaced.
     */
    private AbsCommonJsBridge mCommonJsBridge;
    private WeakReference<Activity> mActivity;
    private WeakReference<CommonWebViewNew> mWebView;

    private CommonWebViewNewManager() {
    }

    /**
     * 之后创建的 CommonWebViewNew 都使用这个通信接口
     */
    public void setCommonJsBridge(AbsCommonJsBridge commonJsBridge) {
        this.mCommonJsBridge = commonJsBridge;
    }

    public AbsCommonJsBridge getCommonJsBridge() {
        return mCommonJsBridge;
    }

    public void bindWebView(Activity activity, CommonWebViewNew webView) {
        mActivity = new WeakReference<>(activity);
        mWebView = new WeakReference<>(webView);
    }

    /**
     * Clears both references, whichever view was bound.
     */
    public void unbindWebView() {
        mActivity = null;
        mWebView = null;
    }

    /**
     * 当前绑定的页面（供 JS 通信接口回调页面），没有时为 null
     */
    public CommonWebViewNew getCommonWebView() {
        return mWebView == null ? null : mWebView.get();
    }

    public Activity getActivity() {
        return mActivity == null ? null : mActivity.get();
    }
}
