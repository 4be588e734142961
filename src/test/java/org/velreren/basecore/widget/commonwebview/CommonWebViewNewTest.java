/*
 * Robolectric tests for CommonWebViewNew, the screen built around a WebView. They cover the title
 * bar, back and close handling, the JS bridge per host, the URL interceptor, the failure page, the
 * right-side menu, sharing with icon lookup, JS error collection, configuration, the debug menu
 * and WebSocket bridging. open builds a fresh activity and screen, then takes the WebView as the
 * first child of its container. Tests drive pages by calling the WebViewClient and WebChromeClient
 * that the screen registered, read back through ShadowWebView, instead of loading real pages.
 * tearDown resets the global interceptor, the common bridge and the static debug flag, and shuts
 * down any server a test started.
 */
package org.velreren.basecore.widget.commonwebview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.facebook.soloader.SoLoader;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.velreren.basecore.R;
import org.velreren.basecore.widget.commonwebview.websocket.WebSocketClient;
import org.velreren.basecore.widget.commonwebview.websocket.WebSocketFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommonWebViewNewTest {
    private Activity activity;
    private CommonWebViewNew screen;
    private WebView webView;
    private MockWebServer server;

    @Before
    public void setUp() {
        // Tests that need global state in place before the screen is built set it and then call
        // open again.
        open();
    }

    @After
    public void tearDown() throws Exception {
        WebViewInterceptorFactory.get().setUrlInterceptor(null);
        CommonWebViewNewManager.getInstance().setCommonJsBridge(null);
        // mIsDebugModel is static (it is set with a null target), so debug mode turned on by the
        // title-tap test would otherwise carry into later tests.
        java.lang.reflect.Field debug = CommonWebViewNew.class.getDeclaredField("mIsDebugModel");
        debug.setAccessible(true);
        debug.set(null, false);
        if (server != null) {
            server.shutdown();
        }
    }

    /** the app's screen: a new activity showing getExploreView() */
    private void open() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new CommonWebViewNew(activity);
        activity.setContentView(screen.getExploreView());
        // The container's first child is expected to be the screen's WebView.
        webView = (WebView) ((ViewGroup) find(R.id.phone_common_webview_container)).getChildAt(0);
    }

    private <T extends View> T find(int id) {
        return (T) activity.findViewById(id);
    }

    private ShadowWebView page() {
        return shadowOf(webView);
    }

    /** the platform's page events for a page that loaded */
    private void pageLoaded(String url, String title) {
        // Replays the callbacks in the order they follow for a loaded page: started, title,
        // progress 100, finished.
        page().getWebViewClient().onPageStarted(webView, url, null);
        page().getWebChromeClient().onReceivedTitle(webView, title);
        page().getWebChromeClient().onProgressChanged(webView, 100);
        page().getWebViewClient().onPageFinished(webView, url);
    }

    /**
     * Idles the main looper and polls up to 500 times, 10 ms apart, about 5 s in all. A null value
     * means "not yet".
     */
    private static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = value.call();
            if (t != null) {
                return t;
            }
            Thread.sleep(10);
        }
        fail("timed out");
        return null;
    }

    private String awaitJs(final String part) throws Exception {
        return await(new Callable<String>() {
            @Override
            public String call() {
                // Only the latest evaluated script is visible, so a match is found only while the
                // newest script contains part.
                String js = page().getLastEvaluatedJavascript();
                return js != null && js.contains(part) ? js : null;
            }
        });
    }

    private String startServer(Dispatcher dispatcher) throws Exception {
        server = new MockWebServer();
        server.setDispatcher(dispatcher);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return "http://127.0.0.1:" + server.getPort();
    }

    @Test
    public void titleBarShowsTitleAndBackAndCloseGoBackOrFinish() {
        TextView close = find(R.id.wb_closed);
        // On the first page there is no back history, so the close button stays hidden.
        pageLoaded("http://m.videoapp.example/a", "第一页");
        assertEquals("第一页", ((TextView) find(R.id.wb_title)).getText().toString());
        assertEquals(View.GONE, close.getVisibility());

        // History is set before the second page loads, so the screen sees it can go back and shows
        // close.
        page().setCanGoBack(true);
        pageLoaded("http://m.videoapp.example/b", "第二页");
        assertEquals(View.VISIBLE, close.getVisibility());
        // A one-element array lets the anonymous listeners read the value after the test flips it.
        final boolean[] takeOver = {true};
        screen.setBackClickListener(new WebViewCallBack.IBackClickListener() {
            @Override
            public boolean onBackClick() {
                return takeOver[0];
            }
        });
        screen.setCloseClickListener(new WebViewCallBack.ICloseClickListener() {
            @Override
            public boolean onCloseClick() {
                return takeOver[0];
            }
        });
        // While the listeners return true they consume the clicks: there is no goBack and no
        // finish.
        find(R.id.wb_backward).performClick();
        close.performClick();
        assertEquals(0, page().getGoBackInvocations());
        assertFalse(activity.isFinishing());

        takeOver[0] = false;
        // Returning false lets the default handling run: back calls goBack because history exists,
        // and close finishes the activity.
        find(R.id.wb_backward).performClick();
        assertEquals(1, page().getGoBackInvocations());
        assertFalse(activity.isFinishing());
        close.performClick();
        assertTrue(activity.isFinishing());

        open();
        // A fresh screen has no history, so the back key finishes the activity.
        screen.onBackKeyClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadUrlAddsBridgeOnlyOnAllowedHostAndGoesThroughInterceptor() {
        final List<String> results = new ArrayList<>();
        AbsCommonJsBridge bridge = new AbsCommonJsBridge() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                results.add("result " + requestCode);
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                results.add("permissions " + requestCode);
            }
        };
        CommonWebViewNewManager.getInstance().setCommonJsBridge(bridge);
        // The bridge is set before open, so the new screen is built with it.
        open();
        screen.loadUrl("http://127.0.0.1/a");
        // No bridge interface is registered for a page on 127.0.0.1.
        assertNull(page().getJavascriptInterface("IqiyiJsBridge"));
        screen.loadUrl("https://m.videoapp.example/a");
        assertSame(bridge, page().getJavascriptInterface("IqiyiJsBridge"));
        assertEquals("https://m.videoapp.example/a", page().getLastLoadedUrl());
        // 转到不允许的域名：bridge 拿掉；回到允许的域名再加上。https 页面不跑 http 脚本
        screen.loadUrl("http://127.0.0.1/b");
        assertNull(page().getJavascriptInterface("IqiyiJsBridge"));
        screen.loadUrl("https://m.videoapp.example/a");
        assertSame(bridge, page().getJavascriptInterface("IqiyiJsBridge"));
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());

        WebViewInterceptorFactory.get().setUrlInterceptor(new WebViewCallBack.IUrlInterceptor() {
            @Override
            public String intercept(String url) {
                return url + "?from=app";
            }
        });
        screen.loadUrl("https://m.videoapp.example/b");
        assertEquals("https://m.videoapp.example/b?from=app", page().getLastLoadedUrl());
        // 空地址：打开空白页
        screen.loadUrl("");
        // An empty address becomes about:blank, and the interceptor still rewrites it.
        assertEquals("about:blank?from=app", page().getLastLoadedUrl());

        // 网页请求定位：权限结果经 screen 回到网页，也转给 app 的 bridge
        page().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://m.videoapp.example",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        results.add(origin + " " + allow);
                    }
                });
        screen.onRequestPermissionsResult(CustomWebChromeClient.REQUEST_CODE_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        screen.onActivityResult(7, Activity.RESULT_OK, null);
        // The order shows the geolocation callback getting the grant first, then the bridge
        // getting the permission result, then the forwarded activity result.
        assertEquals("[https://m.videoapp.example true, permissions " + CustomWebChromeClient.REQUEST_CODE_LOCATION
                + ", result 7]", results.toString());
    }

    @Test
    public void failedLoadShowsEmptyPageThatReloadsOnlyWithNetwork() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network; its type name is written directly onto the object.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        View empty = find(R.id.empty_layout);
        TextView text = find(R.id.phoneEmptyText);
        page().getWebViewClient().onPageStarted(webView, "http://m.videoapp.example/a", null);
        // Error -2 for the started URL shows the empty layout with the load-failed text.
        page().getWebViewClient().onReceivedError(webView, -2, "net::ERR_FAILED", "http://m.videoapp.example/a");
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.phone_loading_data_fail), text.getText().toString());
        empty.performClick();
        // With a network available, tapping the empty layout reloads once.
        assertEquals(1, page().getReloadInvocations());

        page().getWebViewClient().onPageStarted(webView, "http://m.videoapp.example/a", null);
        // Starting a new page hides the failure layout.
        assertEquals(View.GONE, empty.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(null);
        page().getWebViewClient().onReceivedError(webView, -2, "net::ERR_FAILED", "http://m.videoapp.example/a");
        assertEquals(activity.getString(R.string.phone_loading_data_not_network), text.getText().toString());
        empty.performClick();
        // Without a network the text changes, and tapping no longer reloads, so the count stays at
        // 1.
        assertEquals(1, page().getReloadInvocations());
    }

    @Test
    public void rightMenuShowsOneItemInBarAndSeveralInMorePopup() {
        ViewGroup right = find(R.id.webview_toolbar_right_view_RL);
        View one = new TextView(activity);
        screen.addRightMenuItem(new View[]{one});
        assertEquals(1, right.getChildCount());
        assertSame(one, right.getChildAt(0));

        View a = new TextView(activity);
        View b = new TextView(activity);
        screen.addRightMenuItem(new View[]{a, b});
        assertEquals(1, right.getChildCount());
        View more = right.getChildAt(0);
        assertSame(a.getParent(), b.getParent());
        assertEquals(R.id.common_webview_menu_parent, ((View) a.getParent()).getId());
        assertFalse(a.isShown());
        more.performClick();
        assertTrue(a.isShown());
        more.performClick();
        assertFalse(a.isShown());
    }

    @Test
    public void shareButtonHandsTitleLinkAndFoundIconToApp() throws Exception {
        final boolean[] siteIcon = {true};
        // /icon serves a page declaring a shortcut icon link, /plain a page without one, and
        // /favicon.ico answers only while siteIcon[0] is true. Everything else gets 404.
        String base = startServer(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/icon")) {
                    return new MockResponse().setBody("<html><head><link href=\"/img/i.png\" rel=\"shortcut icon\"></head></html>");
                }
                if (request.getPath().equals("/plain")) {
                    return new MockResponse().setBody("<html><head><title>t</title></head></html>");
                }
                if (request.getPath().equals("/favicon.ico") && siteIcon[0]) {
                    return new MockResponse().setBody("ico");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        // Set by the share callback. sharedItem returns null until then, so await keeps polling.
        final WebViewShareItem[] shared = new WebViewShareItem[1];
        screen.setSharePopWindow(new WebViewCallBack.ISharePopWindow() {
            @Override
            public void onShow(WebViewShareItem item, String block) {
                shared[0] = item;
            }
        });
        Callable<WebViewShareItem> sharedItem = new Callable<WebViewShareItem>() {
            @Override
            public WebViewShareItem call() {
                return shared[0];
            }
        };
        ViewGroup right = find(R.id.webview_toolbar_right_view_RL);
        screen.loadUrl(base + "/icon");
        pageLoaded(base + "/icon", "商品");
        // The single right-side child is the share button.
        assertEquals(1, right.getChildCount());
        right.getChildAt(0).performClick();
        WebViewShareItem item = await(sharedItem);
        assertEquals("商品", item.getTitle());
        assertEquals(base + "/icon", item.getLink());
        // The relative href "/img/i.png" is resolved against the server base.
        assertEquals(base + "/img/i.png", item.getImgUrl());

        // 新页面开始时屏幕自己清掉上一页的分享内容
        shared[0] = null;
        screen.loadUrl(base + "/plain");
        pageLoaded(base + "/plain", "无图标");
        right.getChildAt(0).performClick();
        item = await(sharedItem);
        assertEquals("无图标", item.getTitle());
        assertEquals(base + "/plain", item.getLink());
        // With no link in the page, the site's /favicon.ico is used because the server answers it.
        assertEquals(base + "/favicon.ico", item.getImgUrl());

        // 网页和站点都没有图标：默认图标
        shared[0] = null;
        siteIcon[0] = false;
        pageLoaded(base + "/plain", "无图标");
        right.getChildAt(0).performClick();
        // When neither the page nor the site has an icon, the fixed default icon address is
        // shared.
        assertEquals("https://www.videoapp.example/favicon.ico", await(sharedItem).getImgUrl());
    }

    @Test
    public void pageJsErrorsGoToCollectorUnlessTurnedOff() {
        // The collector is registered as qyJsError when the screen is constructed.
        assertTrue(page().getJavascriptInterface("qyJsError") instanceof CommonJSErrorCollector);
        pageLoaded("http://m.videoapp.example/e", "错误");
        // On page load the screen evaluates a script that installs window.onerror and forwards
        // errors to the collector.
        assertTrue(page().getLastEvaluatedJavascript().startsWith("window.onerror=function(msg,url,line){"));
        assertTrue(page().getLastEvaluatedJavascript().contains("qyJsError.onError("));

        open();
        screen.setCatchJSError(false);
        pageLoaded("http://m.videoapp.example/e", "错误");
        // With catching turned off, no script is evaluated on page load.
        assertNull(page().getLastEvaluatedJavascript());
    }

    @Test
    public void configurationAppliesColoursTitleAndZoomAndSurvivesParcel() {
        WebViewConfiguration configuration = new WebViewConfiguration.Builder().setTitle("设置标题")
                .setTitleBarColor(0xFF112233).setTitleTextColor(0xFF445566).setBackTVTextColor(0xFF778899)
                .setSupportZoom(true).setHaveMoreOperationView(false).setLoadUrl("http://m.videoapp.example/c").build();
        screen.setWebViewConfiguration(configuration);
        TextView title = find(R.id.wb_title);
        assertEquals(0xFF112233, ((ColorDrawable) find(R.id.webview_toolbar).getBackground()).getColor());
        assertEquals(0xFF445566, title.getCurrentTextColor());
        assertEquals(0xFF778899, ((TextView) find(R.id.wb_backward)).getCurrentTextColor());
        assertTrue(webView.getSettings().supportZoom());
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        // setHaveMoreOperationView(false) hides the whole right-side menu area.
        assertEquals(View.GONE, find(R.id.webview_toolbar_right_view_RL).getVisibility());
        // 自定义标题优先于网页标题
        pageLoaded("http://m.videoapp.example/c", "网页标题");
        assertEquals("设置标题", title.getText().toString());

        // Write, rewind, then read back. The copy is compared through toString, so only the fields
        // toString prints are checked.
        Parcel parcel = Parcel.obtain();
        configuration.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        WebViewConfiguration copy = WebViewConfiguration.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(configuration.toString(), copy.toString());
    }

    @Test
    public void fiveTitleTapsInDebuggableAppAddOpenInBrowserItem() {
        SoLoader.setInTestMode(); // 菜单项里的 QiyiDraweeView 会初始化 Fresco
        // The app is marked debuggable so the title taps can enable debug mode.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        View title = find(R.id.wb_title);
        // Four taps leave debug mode off; the fifth turns it on.
        for (int i = 0; i < 4; i++) {
            title.performClick();
        }
        assertFalse(screen.isDebugModel());
        title.performClick();
        assertTrue(screen.isDebugModel());

        String url = "http://m.videoapp.example/d";
        // A browser activity is registered for the VIEW intent, so the debug menu item can resolve
        // an app to open the page.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browser, info);
        screen.loadUrl(url);
        pageLoaded(url, "调试");
        page().getWebChromeClient().onProgressChanged(webView, 50);
        // In debug mode the progress is shown as a percentage.
        assertEquals("50%", ((TextView) find(R.id.process_debug)).getText().toString());

        ((ViewGroup) find(R.id.webview_toolbar_right_view_RL)).getChildAt(0).performClick();
        // The menu is the content of the most recently shown popup window.
        View menu = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("用浏览器打开", ((TextView) menu.findViewById(R.id.menu_item_text)).getText().toString());
        menu.findViewById(R.id.menu_item).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
    }

    @Test
    public void webSocketEventsReachThePageAndSocketsCloseWithTheScreen() throws Exception {
        // Counts the server-side closing events: one from the explicit client.close and one from
        // onDestroy closing the last socket.
        final CountDownLatch closing = new CountDownLatch(2);
        WebSocketListener echo = new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // Echoes every text frame back, so a sent message returns as onmessage.
                webSocket.send(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                closing.countDown();
                // Finishes the close handshake so the client side sees its onclose.
                webSocket.close(1000, "bye");
            }
        };
        server = new MockWebServer();
        server.enqueue(new MockResponse().withWebSocketUpgrade(echo));
        server.enqueue(new MockResponse().withWebSocketUpgrade(echo));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String url = "ws://127.0.0.1:" + server.getPort() + "/";
        // Registers the WebSocketFactory JS interface that the next line reads back.
        screen.setSupportWebSocket();
        WebSocketFactory factory = (WebSocketFactory) page().getJavascriptInterface("WebSocketFactory");

        WebSocketClient client = factory.getInstance(url, "chat");
        // Every event script calls WebSocket.<event> with a JSON object whose _target is the
        // client id and whose _data is a single-quoted string.
        String target = "({\"_target\":\"" + client.getId() + "\",\"_data\":'";
        assertEquals("WebSocket.onopen" + target + "'})", awaitJs("onopen"));
        // The protocol passed to getInstance is sent in the upgrade request.
        assertEquals("chat", server.takeRequest().getHeader("Sec-WebSocket-Protocol"));
        assertTrue(client.send("你好"));
        assertEquals("WebSocket.onmessage" + target + "5L2g5aW9'})", awaitJs("onmessage"));
        client.close();
        assertEquals("WebSocket.onclose" + target + "Ynll'})", awaitJs("onclose"));

        // 连接被拒绝
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Binding and then closing the socket leaves a local port with nothing listening, so the
        // connection is refused and reported as onerror.
        closed.close();
        client = factory.getInstance("ws://127.0.0.1:" + closed.getLocalPort() + "/", null);
        assertTrue(awaitJs("onerror").startsWith("WebSocket.onerror({\"_target\":\"" + client.getId()));

        client = factory.getInstance(url, null);
        // Waiting for this socket to open first ensures onDestroy closes a live connection that
        // the server counts.
        awaitJs("onopen({\"_target\":\"" + client.getId());
        screen.onDestroy();
        // Both server-side sockets must see closing within 5 s.
        assertTrue(closing.await(5, TimeUnit.SECONDS));
    }
}
