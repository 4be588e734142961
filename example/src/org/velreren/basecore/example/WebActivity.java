/*
 * Shows one page: the CommonWebViewNew's explore view becomes the whole content, its title bar
 * gets the EXTRA_TITLE text and it loads EXTRA_URL, while getWebView gives callers the same
 * instance.
 */
package org.velreren.basecore.example;

import android.app.Activity;
import android.os.Bundle;

import org.velreren.basecore.widget.commonwebview.CommonWebViewNew;

/**
 * The example app's web screen: shows one link with its title in the title bar.
 */
public class WebActivity extends Activity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";

    private CommonWebViewNew mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new CommonWebViewNew(this);
        setContentView(mWebView.getExploreView());
        mWebView.setCustomNavigateTitle(getIntent().getStringExtra(EXTRA_TITLE));
        mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    public CommonWebViewNew getWebView() {
        return mWebView;
    }

    @Override
    protected void onDestroy() {
        // The web view's own cleanup runs first, while the activity has not yet finished its
        // onDestroy.
        mWebView.onDestroy();
        super.onDestroy();
    }
}
