package org.velreren.basecore.widget.commonwebview;

import android.content.Intent;

/**
 * JS 与 native 的通信接口，由 app 实现（方法加 @JavascriptInterface），
 * 通过 CommonWebViewNew.setCommonJsBridge 或 CommonWebViewNewManager 交给网页，只注入允许的域名。
 * 页面所在 Activity 的结果回调会转给它。
 */
public abstract class AbsCommonJsBridge {

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
