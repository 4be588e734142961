/*
 * Wraps one okhttp WebSocket per instance for use from a web page. The constructor fixes the
 * address, headers, subprotocol and a process-unique id; connect opens the socket, okhttp's events
 * are relayed to the Listener, and send and close act on the open socket. Every instance shares
 * one lazily created OkHttpClient. getId, send and close carry @JavascriptInterface so page script
 * can call them; connect does not.
 */
package org.velreren.basecore.widget.commonwebview.websocket;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.apache.http.message.BasicNameValuePair;
import org.velreren.android.corejar.debug.DebugLog;

/**
 * 网页使用的 WebSocket 连接（基于 okhttp3 的 WebSocket），事件交给 Listener；
 * 网页通过 WebSocketFactory.getInstance 拿到它后调用 getId / send / close
 */
public class WebSocketClient {
    private static final String TAG = "WebSocketClient";
    private static final int CLOSE_NORMAL = 1000;
    private static final AtomicInteger sNextId = new AtomicInteger();
    private static OkHttpClient sHttpClient;

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final URI mURI;
    private final Listener mListener;
    private final List<BasicNameValuePair> mExtraHeaders;
    private final String mProtocol;
    private final String mId;
    private WebSocket mWebSocket;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders, String protocol) {
        mURI = uri;
        mListener = listener;
        mExtraHeaders = extraHeaders;
        mProtocol = protocol;
        // incrementAndGet starts from 1, so the first client gets the id WebSocket1 and the next
        // WebSocket2.
        mId = "WebSocket" + sNextId.incrementAndGet();
    }

    /**
     * Created on first use and then reused by every client; synchronized so two threads connecting
     * at once still build only one OkHttpClient.
     */
    private static synchronized OkHttpClient getHttpClient() {
        if (sHttpClient == null) {
            sHttpClient = new OkHttpClient();
        }
        return sHttpClient;
    }

    @JavascriptInterface
    public String getId() {
        return mId;
    }

    /**
     * Runs at most once per instance: after a successful start mWebSocket stays set, so later
     * calls return early even after close. Only the invalid-URL path leaves it null, so connect
     * can be retried. Listener events arrive on okhttp's own background thread, not the caller's.
     */
    public synchronized void connect() {
        if (mWebSocket != null) {
            return;
        }
        Request.Builder builder = new Request.Builder();
        try {
            builder.url(mURI.toString());
        } catch (IllegalArgumentException e) {
            // 不是 ws/wss/http/https 地址
            mListener.onError(e);
            return;
        }
        if (mExtraHeaders != null) {
            for (BasicNameValuePair header : mExtraHeaders) {
                builder.addHeader(header.getName(), header.getValue());
            }
        }
        if (!TextUtils.isEmpty(mProtocol)) {
            // header replaces any Sec-WebSocket-Protocol value that came from mExtraHeaders,
            // unlike addHeader above, which keeps duplicates.
            builder.header("Sec-WebSocket-Protocol", mProtocol);
        }
        mWebSocket = getHttpClient().newWebSocket(builder.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                mListener.onConnect();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                mListener.onMessage(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                mListener.onMessage(bytes.toByteArray());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // 回应对方的关闭帧
                webSocket.close(CLOSE_NORMAL, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                mListener.onDisconnect(code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                DebugLog.log(TAG, mId + " failure: " + t);
                // Listener.onError takes an Exception, so an Error or other Throwable is wrapped
                // first.
                mListener.onError(t instanceof Exception ? (Exception) t : new Exception(t));
            }
        });
    }

    /**
     * 发送文本消息，未连接或已关闭时返回 false
     */
    @JavascriptInterface
    public synchronized boolean send(String text) {
        return mWebSocket != null && mWebSocket.send(text);
    }

    @JavascriptInterface
    public synchronized void close() {
        if (mWebSocket != null) {
            // Starts the closing handshake with code 1000; the Listener hears of it only through
            // onDisconnect once okhttp reports onClosed.
            mWebSocket.close(CLOSE_NORMAL, null);
        }
    }
}
