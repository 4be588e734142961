/*
 * Wraps a WebView inside an inflated layout that has a title bar (back, close and title views, a
 * right-hand menu area and a progress view) and an empty-page overlay. The constructor runs three
 * steps in order: build and configure the WebView, find the other views, then register with the
 * CommonWebViewNewManager singleton and add JavaScript interfaces. Each URL load through
 * loadUrl(String) first goes through urlFilter, which adds or removes the JS bridge depending on
 * the host, and then through the shared URL interceptor. The host Activity forwards back presses,
 * permission and activity results, and lifecycle calls here; onDestroy tears the WebView down and
 * leaves mWebView null.
 */
package org.velreren.basecore.widget.commonwebview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.velreren.android.corejar.debug.DebugLog;
import org.velreren.basecore.R;
import org.velreren.basecore.utils.CommonUtils;
import org.velreren.basecore.utils.GetFaviconUtil;
import org.velreren.basecore.utils.NetWorkTypeUtils;
import org.velreren.basecore.utils.StringUtils;
import org.velreren.basecore.widget.QiyiDraweeView;
import org.velreren.basecore.widget.commonwebview.websocket.WebSocketFactory;

/**
 * common webview
 */
public class CommonWebViewNew implements View.OnClickListener {

    private static final String TAG = CommonWebViewNew.class.getSimpleName();
    /**
     * Created in initWebView and set to null by onDestroy, so only the methods that check for null
     * stay usable after teardown.
     */
    private WebView mWebView;
    /**
     * activity context
     */
    private Activity mActivity;
    /**
     * Root view from phone_common_webview_new; the host gets it from getExploreView and every
     * other view in this class is found inside it.
     */
    private View mContentView;
    private FrameLayout mWebViewContainer;
    private TextView mBackButton;
    private TextView mCloseButton;
    private TextView mTitle;
    private View mProgress;
    /**
     * Both clients receive this object, so their callbacks can call back into the title, progress
     * and empty-page methods here.
     */
    private CustomWebChromeClient mWebChromeClient;
    private CustomWebViewClient mWebViewClient;
    /**
     * keep timers running while the page is in background
     */
    private boolean mShouldLoadPageInBg = false;

    private RelativeLayout mTitleBar;
    private RelativeLayout mTitleBarRightView;
    private ImageView mMoreOperationView;
    private TextView mEmptyText;
    private RelativeLayout mEmptyPage;
    private WebViewCallBack.ISharePopWindow mSharePopWindow;
    private WebViewCallBack.IBackClickListener mBackClickListener;
    private WebViewCallBack.ICloseClickListener mCloseClickListener;
    private PopupWindow mMorePopWindow;
    private LinearLayout mRightMenuParent;
    /**
     * custom title, overrides the page title if set
     */
    private String mCustomNativeTitle = null;
    /**
     * title of the loaded page
     */
    private String mWebTitle = null;
    /**
     * Tracks whether the empty page is showing, so setEmptyLayout only acts when the state
     * actually changes.
     */
    public boolean mIsEmptyLayout = false;
    private ImageView mShareButton;
    private WebViewShareItem mWebViewShareItem = null;
    /**
     * for js to java callback
     */
    private AbsCommonJsBridge mCommonJsBridge = null;
    private View mSeparatorView;
    private boolean mShowShareButton = false;
    /**
     * Stays true while a favicon lookup started by shareToThirdParty is pending, and blocks new
     * share requests until the callback clears it.
     */
    private boolean mIsGettingShareData = false;
    /**
     * true once the right menu layout has been handed out
     */
    private boolean mIsHaveGotRightMenu = false;

    /**
     * Static, so once five title clicks turn it on it stays on for every later instance in the
     * same process.
     */
    private static boolean mIsDebugModel = false;
    // 5 clicks on the title enter debug model
    private int mTitleClickCount = 0;
    /**
     * Debug menu row, built lazily by showDebugModel and reused after that.
     */
    private View mMenuItemDebug;
    private TextView mProgressDebug;

    /**
     * Host suffixes matched with endsWith in urlFilter. Both start with a dot, so a subdomain
     * matches, but a host equal to the suffix without its leading dot does not.
     */
    private List<String> mAllowHost = new ArrayList<>();
    private final String qiyiHost = ".videoapp.example";
    private final String ppsHost = ".streamapp.example";

    /**
     * 是否捕获网页中JS代码的错误
     */
    private boolean catchJSError = true;
    /**
     * Only set by setSupportWebSocket; onDestroy closes it when it is non-null.
     */
    private WebSocketFactory mWebSocketFactory;

    /**
     * The order matters: initOtherView needs mContentView and mWebView from initWebView
     * (refreshCloseTV reads the history), and init needs the WebView to add JavaScript interfaces.
     */
    public CommonWebViewNew(Activity activity) {
        DebugLog.log(TAG, "CommonWebViewNew被调用");
        this.mActivity = activity;
        initWebView();
        initOtherView();
        init();
    }

    /**
     * Inflates the root layout, creates the WebView from the Activity, sets the user agent and
     * default settings, attaches listeners and both clients, and then adds it to the container at
     * full size.
     */
    private void initWebView() {
        mContentView = View.inflate(mActivity, R.layout.phone_common_webview_new, null);
        mWebViewContainer = (FrameLayout) mContentView.findViewById(R.id.phone_common_webview_container);
        mWebView = new WebView(mActivity);
        // Runs before setDefaultWebViewSetting and before the clients are attached, so even the
        // first load sends the extended user agent.
        setUserAgent();
        setDefaultWebViewSetting();
        // Returning true consumes every long press, so the WebView never runs its own long-press
        // handling.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.requestFocus();
        mWebView.requestFocusFromTouch();

        // Downloads are not handled in the WebView; the URL goes to any external app that can VIEW
        // it.
        mWebView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                    long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // resolveActivity returns null when no app matches; checking it first avoids the
                // ActivityNotFoundException that startActivity would throw, and only logs instead.
                if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                    mActivity.startActivity(intent);
                } else {
                    DebugLog.d(TAG, "there is no activity to match the intent:" + intent.toString());
                }
                DebugLog.log(TAG, "us:" + userAgent + "content:" + contentDisposition + "mime:" + mimetype + "length:" + contentLength);
            }
        });
        mWebChromeClient = new CustomWebChromeClient(mActivity, this);
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebViewClient = new CustomWebViewClient(mActivity, this);
        mWebView.setWebViewClient(mWebViewClient);

        // MATCH_PARENT in both directions makes the WebView fill the container from the layout.
        mWebViewContainer.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Finds the title-bar, progress, separator and empty-page views, builds the more-operations
     * popup and the share button, and routes four of the views to onClick below.
     */
    private void initOtherView() {
        mBackButton = (TextView) mContentView.findViewById(R.id.wb_backward);
        mCloseButton = (TextView) mContentView.findViewById(R.id.wb_closed);
        mTitle = (TextView) mContentView.findViewById(R.id.wb_title);
        mTitleBar = (RelativeLayout) mContentView.findViewById(R.id.webview_toolbar);
        mTitleBarRightView = (RelativeLayout) mContentView.findViewById(R.id.webview_toolbar_right_view_RL);
        mProgress = mContentView.findViewById(R.id.hint_webview_skip_progressBar);
        mSeparatorView = mContentView.findViewById(R.id.separator_line);

        mEmptyPage = (RelativeLayout) mContentView.findViewById(R.id.empty_layout);
        mEmptyText = (TextView) mContentView.findViewById(R.id.phoneEmptyText);

        initMoreOperationItemLayout();
        initShareButton();

        mTitle.setOnClickListener(this);
        mBackButton.setOnClickListener(this);
        mCloseButton.setOnClickListener(this);
        mEmptyPage.setOnClickListener(this);

        // Hides the close button at start, because a new WebView has no back history.
        refreshCloseTV();
    }

    /**
     * Adds the two allowed host suffixes, binds this instance to the manager singleton, then takes
     * the manager's JS bridge as the current one.
     */
    private void init() {
        mAllowHost.add(qiyiHost);
        mAllowHost.add(ppsHost);
        CommonWebViewNewManager.getInstance().bindWebView(mActivity, this);
        mCommonJsBridge = CommonWebViewNewManager.getInstance().getCommonJsBridge();
        disableHardwareAccelerationInSamsung();

        // The JS error collector is added only on API 17 and higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //add for catch js error
            addJavascriptInterface(new CommonJSErrorCollector(), "qyJsError");
        }
    }

    /**
     * Appends an app-type token and the app version name to the WebView's default user agent. Any
     * failure, such as a missing package, is caught and the agent is left unchanged.
     */
    private void setUserAgent() {
        // Builds the package name to compare by turning its underscores into dots; the result
        // picks one of the two app-type tokens.
        String packageName = "com_velreren_video".replaceAll("_", ".");
        String appType = mActivity.getPackageName().equals(packageName) ? "iqiyi" : "pps";
        String appVersion = "";
        try {
            appVersion = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;

            String userAgent = mWebView.getSettings().getUserAgentString();

            // The buffer starts with the current agent, so the part after userAgent.length() is
            // exactly the suffix; if the agent already ends with that suffix, setUserAgentString
            // is skipped.
            StringBuffer sb = new StringBuffer();
            sb.append(userAgent).append(" ").append("IqiyiApp/").append(appType).append(" ")
                    .append("IqiyiVersion/").append(appVersion);
            // reload() runs this again: the suffix is added only once
            if (!userAgent.endsWith(sb.substring(userAgent.length()))) {
                mWebView.getSettings().setUserAgentString(sb.toString());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Sets up JavaScript, storage, form saving, wide viewport and layout behaviour, choosing the
     * options by API level.
     */
    private void setDefaultWebViewSetting() {
        //set webview default setting
        try {
            // Wrapped in its own try so that a failure to enable JavaScript is only logged and the
            // remaining settings are still applied.
            mWebView.getSettings().setJavaScriptEnabled(true);
        } catch (Exception exception) {
            DebugLog.log(TAG, "setJavaScriptEnabled fail," + exception.getMessage());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and higher, compatibility mode lets an HTTPS page load some HTTP
            // subresources instead of blocking all of them.
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setSavePassword(true);
        mWebView.getSettings().setSaveFormData(true);
        mWebView.getSettings().setUseWideViewPort(true);
        // NARROW_COLUMNS is used below API 19. From API 19 TEXT_AUTOSIZING is tried, and if that
        // throws, NORMAL is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        } else {
            try {
                mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            } catch (Exception ex) {
                mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            }
        }
    }

    /**
     * Creates the more-operations icon with 20px right padding; it only becomes visible when it is
     * added to mTitleBarRightView.
     */
    private void initMoreOperationItemLayout() {
        mMoreOperationView = new ImageView(mActivity);
        mMoreOperationView.setImageResource(R.drawable.webview_more_operation);
        mMoreOperationView.setPadding(0, 0, 20, 0);

        addOperationForClickMoreOperationItem();
    }

    /**
     * create the share button for the right menu
     */
    private void initShareButton() {
        // Also padded 20px on the right to match the more-operations icon. A click shares
        // mWebViewShareItem, which may be null, in which case shareToThirdParty builds the item
        // itself.
        mShareButton = new ImageView(mActivity);
        mShareButton.setImageResource(R.drawable.webview_menu_share);
        mShareButton.setPadding(0, 0, 20, 0);
        mShareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToThirdParty(mWebViewShareItem, "titlebar");
            }
        });
    }

    /**
     * Inflates the menu layout whose LinearLayout, mRightMenuParent, receives the overflow items,
     * and wraps it in a PopupWindow.
     */
    private void addOperationForClickMoreOperationItem() {
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.phone_common_webview_menu, null);
        mRightMenuParent = (LinearLayout) view.findViewById(R.id.common_webview_menu_parent);

        mMorePopWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable together with a non-null background let a tap outside or
        // the back key dismiss the popup.
        mMorePopWindow.setFocusable(true);
        mMorePopWindow.setOutsideTouchable(true);
        mMorePopWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mMoreOperationView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each click on the icon toggles the popup, showing it as a dropdown anchored
                // under the icon.
                if (null != mMorePopWindow) {
                    if (mMorePopWindow.isShowing()) {
                        mMorePopWindow.dismiss();
                    } else {
                        mMorePopWindow.showAsDropDown(mMoreOperationView);
                    }
                }
            }
        });
    }

    /**
     * Switches the WebView to a software layer only when Build.MANUFACTURER contains the checked
     * maker name and the API level is exactly 18.
     */
    private void disableHardwareAccelerationInSamsung() {
        if (Build.MANUFACTURER.toLowerCase().contains("samsung") && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setHardwareAccelerationDisable(true);
        }
    }

    /**
     * Adds a row that opens the current URL in an external browser to the more-operations popup.
     * It does nothing unless debug mode is on, and it also does nothing if the row is already
     * attached.
     */
    public void showDebugModel() {
        if (!mIsDebugModel) {
            return;
        }
        // Built only once. The row's text is set and its icon hidden, and a click sends the
        // current URL to a browsable app and then closes the popup.
        if (mMenuItemDebug == null) {
            mMenuItemDebug = LayoutInflater.from(mActivity).inflate(R.layout.webview_menu_item, null);
            RelativeLayout menuItemView = (RelativeLayout) mMenuItemDebug.findViewById(R.id.menu_item);
            QiyiDraweeView menuItemIcon = (QiyiDraweeView) mMenuItemDebug.findViewById(R.id.menu_item_icon);
            TextView menuItemText = (TextView) mMenuItemDebug.findViewById(R.id.menu_item_text);
            menuItemText.setText("用浏览器打开");
            menuItemIcon.setVisibility(View.GONE);
            menuItemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getCurrentUrl()));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, mActivity.getPackageName());
                    if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                        mActivity.startActivity(intent);
                    }
                    dismissMorePopUpWindow();
                }
            });
        }
        // A View can have only one parent, so a row that is already attached is left where it is
        // rather than added again.
        if (mMenuItemDebug.getParent() != null) {
            return;
        }
        // If the title bar already holds the more icon, the row joins the popup. If it holds some
        // other single view, that view moves into the popup, followed by the row, and the more
        // icon takes its place.
        if (mTitleBarRightView.getChildCount() > 0) {
            View child = mTitleBarRightView.getChildAt(0);
            if (child == mMoreOperationView) {
                mRightMenuParent.addView(mMenuItemDebug);
            } else {
                // The child must be detached here before it goes into mRightMenuParent, because
                // addView throws when a view still has a parent.
                mTitleBarRightView.removeAllViews();
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // Margins of 30, 10, 10 and 10 px (left, top, right, bottom) for the view moved
                // into the popup.
                params.setMargins(30, 10, 10, 10);
                mRightMenuParent.addView(child, params);
                mRightMenuParent.addView(mMenuItemDebug);
                mTitleBarRightView.addView(mMoreOperationView);
            }
        } else {
            // With an empty title bar, the more icon is added and the debug row becomes the
            // popup's only entry.
            mTitleBarRightView.addView(mMoreOperationView);
            mRightMenuParent.addView(mMenuItemDebug);
        }
        mTitleBarRightView.setVisibility(View.VISIBLE);
    }

    /**
     * In debug mode only, shows the load progress as text; for example, 42 is shown as "42%".
     */
    public void setProgressDebugModel(int progress) {
        if (!mIsDebugModel) {
            return;
        }
        if (mProgressDebug == null) {
            mProgressDebug = (TextView) mContentView.findViewById(R.id.process_debug);
        }
        mProgressDebug.setVisibility(View.VISIBLE);
        mProgressDebug.setText(progress + "%");
    }

    /**
     * load url filter
     *
     * @param url the url
     * @return url
     */
    private String urlFilter(String url) {

        // An empty or null URL becomes about:blank, which has no host, so the bridge is removed.
        if (StringUtils.isEmpty(url)) {
            url = "about:blank";
        }
        //check host，if not allow host ,delete jsbridge
        String host = Uri.parse(url).getHost();
        // Set when the host ends with any allowed suffix; a null or empty host leaves it false.
        boolean isShouldAddJs = false;
        if (!StringUtils.isEmpty(host)) {
            for (String allowHost : mAllowHost) {
                if (host.endsWith(allowHost)) {
                    isShouldAddJs = true;
                }
            }
        }
        // The bridge is added only for allowed hosts and only if one is present; any other host
        // has the bridge name removed first.
        if (isShouldAddJs) {
            if (mCommonJsBridge != null) {
                addJavascriptInterface(mCommonJsBridge, "IqiyiJsBridge");
            }
        } else {
            removeJavascriptInterface("IqiyiJsBridge");
            // Below API 17 the bridge reference is also dropped and three more interface names are
            // removed. After that, later loads of allowed hosts add no bridge until
            // setCommonJsBridge supplies one again.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mCommonJsBridge = null;
                removeJavascriptInterface("searchBoxJavaBridge_");
                removeJavascriptInterface("accessibility");
                removeJavascriptInterface("accessibilityTraversal");
            }
        }
        return url;
    }

    public CustomWebChromeClient getWebChromeClient() {
        return mWebChromeClient;
    }

    public CustomWebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    public View getExploreView() {
        return mContentView;
    }

    /**
     * Getting the layout sets the flag that stops initRightMenu from clearing whatever the caller
     * puts in it.
     */
    public RelativeLayout getRightRelativeLayout() {
        mIsHaveGotRightMenu = true;
        return mTitleBarRightView;
    }

    /**
     * Returns null after onDestroy, or when the WebView has no current URL.
     */
    public String getCurrentUrl() {
        if (mWebView != null) {
            return mWebView.getUrl();
        }
        return null;
    }

    public boolean IsEmptyLayout() {
        return mIsEmptyLayout;
    }

    public boolean isDebugModel() {
        return mIsDebugModel;
    }

    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    public boolean canGoBackOrForward(int steps) {
        return mWebView.canGoBackOrForward(steps);
    }

    /**
     * Applies the user agent again before reloading; the suffix check in setUserAgent keeps the
     * tokens from being added twice.
     */
    public void reload() {
        if (null != mWebView) {
            setUserAgent();
            mWebView.reload();
        }
    }

    /**
     * Unlike the other load methods, an empty URL here still loads, as about:blank.
     */
    public void loadUrl(String url) {
        if (null != mWebView) {
            // urlFilter runs before the interceptor, so the bridge decision is made on the
            // caller's URL, not the intercepted one.
            String urlOk = urlFilter(url);
            urlOk = WebViewInterceptorFactory.get().getUrlInterceptor().intercept(urlOk);
            mWebView.loadUrl(urlOk);
        }
    }

    /**
     * Skips urlFilter, so the bridge stays as the last filtered load left it; empty URLs are
     * ignored.
     */
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        if (mWebView != null) {
            url = WebViewInterceptorFactory.get().getUrlInterceptor().intercept(url);
            mWebView.loadUrl(url, additionalHttpHeaders);
        } else {
            DebugLog.log(TAG, "webView is null");
        }
    }

    /**
     * Same as loadUrl but without urlFilter: empty URLs are ignored and only the interceptor is
     * applied.
     */
    public void loadUrlWithOutFilter(String url) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        if (mWebView != null) {
            url = WebViewInterceptorFactory.get().getUrlInterceptor().intercept(url);
            mWebView.loadUrl(url);
        } else {
            DebugLog.log(TAG, "webView is null");
        }
    }

    /**
     * Runs loadUrlWithOutFilter on the WebView's own message queue, so it can be called from any
     * thread; this is a normal load, not an HTTP POST.
     */
    public void postUrl(final String url) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        if (mWebView != null) {
            // 切换至UI线程加载URL
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    loadUrlWithOutFilter(url);
                }
            });
        } else {
            DebugLog.log(TAG, "webView is null");
        }
    }

    /**
     * Unlike postUrl(String), this sends postData as an HTTP POST body through WebView.postUrl,
     * with no filter, no interceptor and no null check.
     */
    public void postUrl(String url, byte[] postData) {
        mWebView.postUrl(url, postData);
    }

    /**
     * Goes back only when history exists; an exception from goBack is logged. The close button is
     * refreshed in every case.
     */
    public void goBack() {
        if (mWebView != null && mWebView.canGoBack()) {
            try {
                mWebView.goBack();
            } catch (Exception e) {
                DebugLog.log(TAG, "GoBack: " + e.getMessage());
            }
        }
        refreshCloseTV();
    }

    /**
     * The page title is always stored for sharing, but it is shown only while no custom title is
     * set; setting an empty custom title lets page titles show again.
     */
    public void setNavigateTitle(String title) {
        if (null != mTitle && StringUtils.isEmpty(mCustomNativeTitle)) {
            mTitle.setText(title);
        }
        mWebTitle = title;
    }

    /**
     * Nothing is stored when the title view is missing; a non-empty custom title keeps later page
     * titles out of the title bar.
     */
    public void setCustomNavigateTitle(String title) {
        if (null != mTitle) {
            mCustomNativeTitle = title;
            mTitle.setText(title);
        }
    }

    /**
     * make sure is empty in right menu
     */
    public void initRightMenu() {
        //if app did get, not do clear
        if (!mIsHaveGotRightMenu) {
            // Cleared only while no caller has taken the layout through getRightRelativeLayout.
            mTitleBarRightView.removeAllViews();
        }
        //show share button only if a share handler is set
        if (mSharePopWindow != null) {
            // The share button is wanted only when a share handler exists; showShareButtonIfNeed
            // reads this flag later.
            mShowShareButton = true;
        } else {
            mShowShareButton = false;
        }
        if (mIsDebugModel) {
            // In debug mode the popup entries are cleared, so showDebugModel can add its row again
            // afterwards.
            mRightMenuParent.removeAllViews();
        }
    }

    public boolean isRightMenuHaveBeenUsed() {
        return mIsHaveGotRightMenu;
    }

    public void showRightMenu() {
        mTitleBarRightView.setVisibility(View.VISIBLE);
    }

    public void hideRightMenu() {
        mTitleBarRightView.setVisibility(View.GONE);
    }

    /**
     * Custom items take the place of the share button: the flag is cleared first, even for null or
     * empty input. One item sits in the title bar directly; two or more go into the popup behind
     * the more icon.
     */
    public void addRightMenuItem(View[] item) {
        //clear share,for can not coming with multiple
        mShowShareButton = false;
        if (item == null || item.length <= 0) {
            return;
        }
        if (item.length == 1) {
            mTitleBarRightView.removeAllViews();
            mTitleBarRightView.addView(item[0]);
        } else {
            mTitleBarRightView.removeAllViews();
            mTitleBarRightView.addView(mMoreOperationView);
            mRightMenuParent.removeAllViews();
            for (View view : item) {
                mRightMenuParent.addView(view);
            }
        }
    }

    /**
     * call before add app view
     */
    public void showShareButtonIfNeed() {
        // The share button is added only when the right area is empty, so it never sits next to
        // items that are already there.
        if (mTitleBarRightView.getChildCount() == 0 && mShowShareButton) {
            mTitleBarRightView.addView((mShareButton));
        }
    }

    /**
     * set in share app
     *
     * @param flag is show
     */
    public void setShowShareButton(boolean flag) {
        mShowShareButton = flag;
    }

    /**
     * dissmiss the popwindow if is showing
     */
    public void dismissMorePopUpWindow() {
        if (mMorePopWindow != null && mMorePopWindow.isShowing()) {
            mMorePopWindow.dismiss();
        }
    }

    public void setWebViewShareItem(WebViewShareItem webViewShareItem) {
        this.mWebViewShareItem = webViewShareItem;
    }

    public WebViewShareItem getWebViewShareItem() {
        return mWebViewShareItem;
    }

    public void clearWebViewShareItem() {
        this.mWebViewShareItem = null;
    }

    /**
     * Zoom controls stay hidden even when built-in zoom is on, so pinch zoom works without the
     * on-screen buttons.
     */
    public void setSupportZoom(boolean flag) {
        mWebView.getSettings().setSupportZoom(flag);
        mWebView.getSettings().setBuiltInZoomControls(flag);
        mWebView.getSettings().setDisplayZoomControls(false);
    }

    @SuppressLint("JavascriptInterface")
    public void addJavascriptInterface(Object obj, String name) {
        mWebView.addJavascriptInterface(obj, name);
    }

    public void removeJavascriptInterface(String name) {
        mWebView.removeJavascriptInterface(name);
    }

    /**
     * The close button is shown only when the WebView has back history; nothing happens before the
     * views exist or after onDestroy.
     */
    public void refreshCloseTV() {
        if (null == mWebView || mCloseButton == null) {
            return;
        }
        if (canGoBack()) {
            mCloseButton.setVisibility(View.VISIBLE);
        } else {
            mCloseButton.setVisibility(View.GONE);
        }
    }

    public void setProgressVisibility(boolean visibility) {
        if (visibility) {
            mProgress.setVisibility(View.VISIBLE);
        } else {
            mProgress.setVisibility(View.GONE);
        }
    }

    public void setCloseTVText(String text) {
        mCloseButton.setText(text);
    }

    public void setCloseTVDrawableLeft(Drawable drawable) {
        mCloseButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * Resource ids of zero or less are ignored, and lookup failures such as a missing resource are
     * caught and printed.
     */
    public void setCloseTVDrawableLeft(@DrawableRes int drawableId) {
        if (drawableId <= 0) return;
        try {
            Drawable drawable = mActivity.getResources().getDrawable(drawableId);
            if (drawable != null) {
                mCloseButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCloseTVTextColor(@ColorInt int color) {
        mCloseButton.setTextColor(color);
    }

    public void setBackTVDrawableLeft(Drawable drawable) {
        mBackButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    public void setBackTVDrawableLeft(@DrawableRes int drawableId) {
        if (drawableId <= 0) return;
        try {
            Drawable drawable = mActivity.getResources().getDrawable(drawableId);
            if (drawable != null) {
                mBackButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBackTVTextColor(@ColorInt int color) {
        mBackButton.setTextColor(color);
    }

    public void setTitleBarVisibility(int visibility) {
        mTitleBar.setVisibility(visibility);
    }

    /**
     * setBackground exists from API 16; older versions use the deprecated setBackgroundDrawable.
     */
    public void setTitleBarBackgroundDrawable(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mTitleBar.setBackground(drawable);
        } else {
            mTitleBar.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Ids of zero or less are ignored; a valid id is resolved and handed to the Drawable overload.
     */
    public void setTitleBarBackgroundDrawable(@DrawableRes int drawableId) {
        if (drawableId <= 0) return;
        try {
            Drawable drawable = mActivity.getResources().getDrawable(drawableId);
            if (drawable != null) {
                setTitleBarBackgroundDrawable(drawable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTitleBarBackgroundColor(@ColorInt int color) {
        mTitleBar.setBackgroundColor(color);
    }

    public void setTitleTextColor(@ColorInt int color) {
        mTitle.setTextColor(color);
    }

    /**
     * The drawable is resolved only to check that the id exists; the button is then set from the
     * id itself.
     */
    public void setShareButtonDrawable(@DrawableRes int drawableId) {
        if (drawableId <= 0) return;
        try {
            Drawable drawable = mActivity.getResources().getDrawable(drawableId);
            if (drawable != null) {
                mShareButton.setImageResource(drawableId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing false does nothing, so this method can hide the right area but never show it.
     */
    public void setMoreOperationViewGone(boolean isGone) {
        if (isGone) {
            hideRightMenu();
        }
    }

    public void setMoreOperationViewVisible(boolean visible) {
        if (visible) {
            showRightMenu();
        } else {
            hideRightMenu();
        }
    }

    public void setSeparatorViewColor(@ColorInt int color) {
        mSeparatorView.setBackgroundColor(color);
    }

    public void setSeparatorViewVisible(boolean isVisible) {
        mSeparatorView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Only disabling is supported: false leaves the current layer type as it is.
     */
    public void setHardwareAccelerationDisable(boolean disable) {
        if (disable) {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Each direction returns early when already in that state. Showing the page also hides the
     * progress view and picks the message by whether any network is available.
     */
    public void setEmptyLayout(boolean isShowEmpty) {
        if (isShowEmpty) {
            if (mIsEmptyLayout) {
                return;
            }
            mIsEmptyLayout = true;
            mEmptyPage.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
            // A non-null network info means the load failed while online; null shows the
            // no-network message instead.
            if (null != NetWorkTypeUtils.getAvailableNetWorkInfo(mActivity)) {
                mEmptyText.setText(R.string.phone_loading_data_fail);
            } else {
                mEmptyText.setText(R.string.phone_loading_data_not_network);
            }
        } else {
            if (!mIsEmptyLayout) {
                return;
            }
            mIsEmptyLayout = false;
            mEmptyPage.setVisibility(View.GONE);
        }
    }

    /**
     * 设置通信接口
     *
     * @param absCommonJsBridge 通信接口
     */
    public void setCommonJsBridge(AbsCommonJsBridge absCommonJsBridge) {
        // Replaces the bridge that urlFilter adds for allowed hosts; the new bridge is added on
        // the next filtered load.
        this.mCommonJsBridge = absCommonJsBridge;
    }

    /**
     * 设置处理分享的接口
     *
     * @param mSharePopWindow 分享的回调监听
     */
    public void setSharePopWindow(WebViewCallBack.ISharePopWindow mSharePopWindow) {
        // Setting a handler turns the share-button flag on right away; initRightMenu later sets it
        // again from whether the handler is non-null.
        this.mSharePopWindow = mSharePopWindow;
        mShowShareButton = true;
    }

    public void setBackClickListener(WebViewCallBack.IBackClickListener mBackClickListener) {
        this.mBackClickListener = mBackClickListener;
    }

    public void setCloseClickListener(WebViewCallBack.ICloseClickListener mCloseClickListener) {
        this.mCloseClickListener = mCloseClickListener;
    }

    /**
     * open websocket function
     */
    public void setSupportWebSocket() {
        // Binds the factory to this WebView and exposes it to scripts; onDestroy closes it.
        mWebSocketFactory = new WebSocketFactory(mWebView, null);
        addJavascriptInterface(mWebSocketFactory, "WebSocketFactory");
    }

    /**
     * 设置网页是否后台加载（不黑屏），例如：分享，不需要调用pauseTimers
     *
     * @param shouldLoadPageInBg flag
     */
    public void setShouldLoadPageInBg(boolean shouldLoadPageInBg) {
        // Read by onResume, onPause and onDestroy to decide whether to pause or resume the WebView
        // timers.
        this.mShouldLoadPageInBg = shouldLoadPageInBg;
    }

    /**
     * share webview for other third party,dealed with click share button in webview and right menu share
     */
    public void shareToThirdParty(WebViewShareItem item, final String block) {
        // Requests are dropped while an earlier favicon lookup is still pending.
        if (mIsGettingShareData) {
            DebugLog.log(TAG, "IsGettingShareData, ignore the request");
            return;
        }
        // With no item and a handler set, an item is built from the stored page title and the
        // current URL, and shown after the favicon lookup. Otherwise the given item, which may be
        // null, goes straight to the handler on the calling thread.
        if (item == null && mSharePopWindow != null) {
            mIsGettingShareData = true;
            mWebViewShareItem = new WebViewShareItem();
            mWebViewShareItem.setTitle(mWebTitle);
            mWebViewShareItem.setLink(getCurrentUrl());
            GetFaviconUtil.getInstance().getFaviconByUrl(getCurrentUrl(), new GetFaviconUtil.ICallBack() {
                @Override
                public void onResponse(@Nullable String iconUrl) {
                    // Cleared first, so a new share can start even if the rest of the callback
                    // returns early.
                    mIsGettingShareData = false;
                    //ignore continue
                    if (mWebViewShareItem == null) {
                        // The item may have been cleared through clearWebViewShareItem during the
                        // lookup; in that case nothing is shown.
                        return;
                    }
                    // A null or empty icon URL falls back to a fixed default favicon address.
                    if (StringUtils.isEmpty(iconUrl)) {
                        mWebViewShareItem.setImgUrl("https://www.videoapp.example/favicon.ico");
                    } else {
                        mWebViewShareItem.setImgUrl(iconUrl);
                    }
                    if (mSharePopWindow != null) {
                        // The callback may run off the main thread, so the handler is called on
                        // the UI thread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSharePopWindow.onShow(mWebViewShareItem, block);
                            }
                        });
                    }
                    DebugLog.log(TAG, mWebViewShareItem.toString());
                }
            });
        } else {
            if (mSharePopWindow != null) {
                mSharePopWindow.onShow(item, block);
            } else {
                DebugLog.log(TAG, "mSharePopWindow is null");
            }
        }
    }

    /**
     * A null configuration changes nothing; otherwise every field is applied in turn.
     */
    public void setWebViewConfiguration(WebViewConfiguration configuration) {
        if (configuration != null) {
            setMoreOperationViewVisible(configuration.mHaveMoreOperationView);
            setShouldLoadPageInBg(configuration.mShouldLoadPageInBg);
            setSupportZoom(configuration.mSupportZoom);
            // Both the zoom and the hardware flag are applied as given, and a false hardware flag
            // leaves the layer as it is.
            setHardwareAccelerationDisable(configuration.mDisableHardwareAcceleration);

            // The title is applied only when it is non-empty, so an empty value keeps showing page
            // titles.
            if (!StringUtils.isEmpty(configuration.mTitle)) {
                setCustomNavigateTitle(configuration.mTitle);
            }
            // Colour fields are applied as given, so a value of 0 gives transparent text or
            // background.
            setTitleBarBackgroundColor(configuration.mTitleBarColor);
            setBackTVTextColor(configuration.mBackTVTextColor);
            setTitleTextColor(configuration.mTitleTextColor);
            setCloseTVTextColor(configuration.mCloseTVTextColor);
            // The drawable fields go to the int overloads, which ignore ids of zero or less.
            setBackTVDrawableLeft(configuration.mBackTVDrawableLeft);
            setTitleBarBackgroundDrawable(configuration.mTitleBarBackgroundDrawable);
            setCloseTVDrawableLeft(configuration.mCloseTVDrawableLeft);
            setShareButtonDrawable(configuration.mShareButtonDrawable);
        }
    }

    /**
     * The back listener is asked first, and returning true consumes the press. Otherwise the
     * WebView goes back in history, or the Activity finishes when there is none.
     */
    public void onBackKeyClick() {
        if (mBackClickListener != null && mBackClickListener.onBackClick()) {
            DebugLog.log(TAG, "have deal with the back click");
            return;
        } else {
            if (canGoBack()) {
                goBack();
            } else {
                if (null != mActivity) {
                    mActivity.finish();
                }
            }
        }
    }

    /**
     * Results go to the chrome client first and then to the bridge when one is set.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mWebChromeClient.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mCommonJsBridge != null) {
            mCommonJsBridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mWebChromeClient.onActivityResult(requestCode, resultCode, data);
        if (mCommonJsBridge != null) {
            mCommonJsBridge.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * resumeTimers is skipped when the page was allowed to run in the background, because onPause
     * did not pause the timers in that case.
     */
    public void onResume() {
        if (!mShouldLoadPageInBg) {
            mWebView.resumeTimers();
        }
        mWebView.onResume();
    }

    /**
     * pauseTimers applies to every WebView in the process, not just this one, so it is skipped
     * when the page should keep running.
     */
    public void onPause() {
        if (!mShouldLoadPageInBg) {
            mWebView.pauseTimers();
        }
        mWebView.onPause();
    }

    /**
     * clear webview
     */
    public void onDestroy() {
        // Unbinds from the manager and closes any WebSocket factory before the WebView is
        // destroyed.
        CommonWebViewNewManager.getInstance().unbindWebView();
        if (mWebSocketFactory != null) {
            mWebSocketFactory.close();
        }
        // The WebView is taken off the view hierarchy before destroy is called.
        mWebViewContainer.removeAllViews();
        try {
            if (mWebView != null) {
                // Timers that onPause paused are resumed here because they are process-wide; left
                // paused, they would stay paused for the next WebView.
                if (!mShouldLoadPageInBg) {
                    mWebView.resumeTimers();
                }
                mWebView.setVisibility(View.GONE);
                // History and in-memory cache are cleared; clearCache(false) keeps disk files.
                mWebView.clearHistory();
                mWebView.clearCache(false);
                mWebView.removeAllViews();
                mWebView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set to null even if destroy threw, so the null checks in the load and URL methods turn
        // them into no-ops afterwards.
        mWebView = null;
        mWebChromeClient.onDestroy();
    }

    /**
     * Handles clicks on the back, close, empty-page and title views that initOtherView registered.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.wb_backward) {
            onBackKeyClick();
        } else if (i == R.id.wb_closed) {
            // The close listener may consume the click by returning true; otherwise the Activity
            // finishes.
            if (mCloseClickListener != null && mCloseClickListener.onCloseClick()) {
                DebugLog.log(TAG, "have deal with the close click");
                return;
            } else {// NOSONAR
                if (null != mActivity) {
                    mActivity.finish();
                }
            }
        } else if (i == R.id.empty_layout) {
            // Tapping the empty page retries only when a network type is reported; reload also
            // applies the user agent again.
            if (null == NetWorkTypeUtils.getNetWorkApnType(v.getContext())) {
                return;
            }
            if (null != mWebView) {
                reload();
            }
        } else if (i == R.id.wb_title) {
            // The count is never reset, so the fifth title click and every later one turn on the
            // static debug flag, but only when CommonUtils.isAvailableDebug allows it.
            mTitleClickCount++;
            if (mTitleClickCount >= 5 && CommonUtils.isAvailableDebug(mActivity)) {
                mIsDebugModel = true;
            }
        }
    }

    /**
     * 返回是否捕获网页中JS代码的错误
     *
     * @return the catchJSError
     */
    public boolean isCatchJSError() {
        return catchJSError;
    }

    /**
     * 设置是否捕获js代码的错误
     *
     * @param catchError the catchJSError to set
     */
    public void setCatchJSError(boolean catchError) {
        this.catchJSError = catchError;
    }

}
