/*
 * Connects WebView chrome events to a CommonWebViewNew and an Activity. Title and progress go
 * straight to the view. File choosing and location permission are request-and-response flows: each
 * stores the page's callback, starts an activity or a permission request with a fixed request
 * code, and completes the callback when the host forwards onActivityResult or
 * onRequestPermissionsResult. onDestroy completes a pending file request with null and sets the
 * activity reference to null.
 */
package org.velreren.basecore.widget.commonwebview;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.velreren.android.corejar.debug.DebugLog;

/**
 * 把网页的标题、进度交给 CommonWebViewNew；网页选文件、定位时向 Activity 请求，结果经
 * onActivityResult / onRequestPermissionsResult 回到网页
 */
public class CustomWebChromeClient extends WebChromeClient {
    private static final String TAG = "CustomWebChromeClient";
    /**
     * The host must forward results carrying these codes to this client, or the pending callbacks
     * are never completed.
     */
    public static final int REQUEST_CODE_FILE_CHOOSER = 6001;
    public static final int REQUEST_CODE_LOCATION = 6002;

    private Activity mActivity;
    private CommonWebViewNew mCommonWebView;
    private ValueCallback<Uri[]> mFilePathCallback;
    private String mGeolocationOrigin;
    private GeolocationPermissions.Callback mGeolocationCallback;

    public CustomWebChromeClient(Activity activity, CommonWebViewNew commonWebView) {
        this.mActivity = activity;
        this.mCommonWebView = commonWebView;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        mCommonWebView.setNavigateTitle(title);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // The progress bar shows only while loading is below 100 and the view is not showing its
        // empty layout.
        mCommonWebView.setProgressVisibility(newProgress < 100 && !mCommonWebView.IsEmptyLayout());
        mCommonWebView.setProgressDebugModel(newProgress);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // An earlier callback that was never answered is completed with null before it is
        // replaced.
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;
        try {
            mActivity.startActivityForResult(fileChooserParams.createIntent(), REQUEST_CODE_FILE_CHOOSER);
        } catch (ActivityNotFoundException e) {
            DebugLog.e(TAG, "no activity to choose file: " + e.getMessage());
            mFilePathCallback = null;
            // Returning false tells WebView that no chooser was shown; the stored callback is
            // dropped without being used.
            return false;
        }
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Below Android M, permissions are granted at install time, so location is allowed at
        // once; the final false means the choice is not remembered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
            return;
        }
        mGeolocationOrigin = origin;
        mGeolocationCallback = callback;
        mActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_FILE_CHOOSER && mFilePathCallback != null) {
            // parseResult turns the activity result into the URI array, which is null when the
            // chooser was cancelled.
            mFilePathCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, data));
            mFilePathCallback = null;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_LOCATION && mGeolocationCallback != null) {
            // An empty grantResults, as when the request is interrupted, counts as denied.
            boolean granted = grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            mGeolocationCallback.invoke(mGeolocationOrigin, granted, false);
            mGeolocationCallback = null;
            mGeolocationOrigin = null;
        }
    }

    public void onDestroy() {
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        }
        // A pending geolocation callback is dropped without being answered.
        mGeolocationCallback = null;
        mActivity = null;
    }
}
