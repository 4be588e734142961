package org.velreren.basecore.widget.commonwebview;

/**
 * CommonWebViewNew 对外的回调接口
 */
public class WebViewCallBack {

    /**
     * 加载前改写 URL（见 WebViewInterceptorFactory）
     */
    public interface IUrlInterceptor {
        String intercept(String url);
    }

    /**
     * 分享：由 app 弹出自己的分享面板
     */
    public interface ISharePopWindow {
        void onShow(WebViewShareItem item, String block);
    }

    /**
     * 返回键/返回按钮，返回 true 表示 app 已处理
     */
    public interface IBackClickListener {
        boolean onBackClick();
    }

    /**
     * 关闭按钮，返回 true 表示 app 已处理
     */
    public interface ICloseClickListener {
        boolean onCloseClick();
    }
}
