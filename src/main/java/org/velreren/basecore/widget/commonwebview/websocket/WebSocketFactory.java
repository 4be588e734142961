/*
 * Bridges WebSocket connections to JavaScript in a WebView. Page script calls getInstance, which
 * builds and connects a WebSocketClient and gives it a WebSocketListener tagged with the client's
 * id. The listener wraps each open, text message, close or error event in a MessageObject and
 * posts it to a Handler, so delivery runs on that Handler's Looper thread rather than the socket's
 * thread. The handler turns each event into a javascript: URL through buildJavaScriptData and
 * passes it to webViewApiBridge. close drops queued events and closes every client that was
 * created.
 */
package org.velreren.basecore.widget.commonwebview.websocket;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.velreren.android.corejar.debug.DebugLog;

/**
 * Owns the clients it creates and the handler that carries their events back toward the WebView.
 */
public class WebSocketFactory {
    private WebSocketHandler handler;
    private final String TAG = getClass().getSimpleName();
    /**
     * A copy-on-write list, so close can iterate while getInstance adds clients from the
     * JavaScript bridge thread without locking.
     */
    private List<WebSocketClient> clients = new CopyOnWriteArrayList<WebSocketClient>();
    private List<BasicNameValuePair> extraHeaders;
    public WebViewApiBridge webViewApiBridge;
    private WebView webView;

    /**
     * Static, and holds the factory only weakly, so queued messages do not keep the factory alive;
     * if it has been collected or has no WebView, the message is dropped.
     */
    private static class WebSocketHandler extends Handler {
        private WeakReference<WebSocketFactory> mWebSocketFactory = null;

        WebSocketHandler(WebSocketFactory webSocketFactory) {
            mWebSocketFactory = new WeakReference<WebSocketFactory>(webSocketFactory);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WebSocketFactory webSocketFactory = mWebSocketFactory.get();
            if (null == webSocketFactory) return;
            WebView webView = webSocketFactory.getWebView();
            if (null == webView) return;

            if (msg.obj instanceof MessageObject) {
                MessageObject message = (MessageObject) msg.obj;

                // Without a bridge the event is discarded, though it has already been taken off
                // the queue.
                if(webSocketFactory.webViewApiBridge != null)
                {
                    webSocketFactory.webViewApiBridge.onNativeToJsMessageAvailable(webView,
                            webSocketFactory.buildJavaScriptData(message.event, message.message, message.id));
                }
            }
        }
    }

    public WebSocketFactory(WebView webView, List<BasicNameValuePair> extraHeaders) {
        this.webView = webView;
        this.extraHeaders = extraHeaders;
        // A no-argument Handler binds to the Looper of the thread that runs this constructor, so
        // the factory must be built on a thread that has one, normally the UI thread.
        this.handler = new WebSocketHandler(this);
        this.webViewApiBridge = new WebViewApiBridge();
    }

    /**
     * Exposed to page script. The id must be set on the listener before connect, so that even the
     * first onopen event carries the right _target.
     */
    @JavascriptInterface
    public WebSocketClient getInstance(String url, String protocol) {
        DebugLog.log(TAG, "WebSocketClient instance");
        WebSocketListener webSocketListener = new WebSocketListener();

        WebSocketClient client = new WebSocketClient(URI.create(url), webSocketListener, extraHeaders, protocol);
        webSocketListener.setId(client.getId());
        client.connect();
        clients.add(client);
        return client;
    }


    /**
     * Inner class, so each listener reaches the factory's handler and TAG. The what codes 0 to 3
     * match the event kinds that close removes.
     */
    public class WebSocketListener implements WebSocketClient.Listener {
        private String id;
        public void setId(String id)
        {
            this.id = id;
        }
        public void onConnect() {
            DebugLog.log(TAG, "Connected!");
            MessageObject messageObject = new MessageObject();
            messageObject.id = id;
            messageObject.event = "onopen";
            messageObject.message = "";
            handler.obtainMessage(0, messageObject).sendToTarget();
        }

        public void onMessage(String message) {
            DebugLog.log(TAG, String.format("Got string message! %s", message));
            MessageObject messageObject = new MessageObject();
            messageObject.id = id;
            messageObject.event = "onmessage";
            messageObject.message = message;
            handler.obtainMessage(1, messageObject).sendToTarget();
        }

        /**
         * Binary frames are only logged; nothing is posted to the page.
         */
        public void onMessage(byte[] data) {
            DebugLog.log(TAG, "onMessage data");
        }

        public void onDisconnect(int code, String reason) {
            DebugLog.log(TAG, String.format("Disconnected! Code: %d Reason: %s", code, reason));
            MessageObject messageObject = new MessageObject();
            messageObject.id = id;
            messageObject.event = "onclose";
            messageObject.message = reason;
            handler.obtainMessage(2, messageObject).sendToTarget();
        }

        public void onError(Exception error) {
            DebugLog.log(TAG, "onError!");
            // A null error still produces an onerror event, with an empty message.
            String msg = "";
            if(error!=null)
            {
                msg = error.toString();
            }
            MessageObject messageObject = new MessageObject();
            messageObject.id = id;
            messageObject.event = "onerror";
            messageObject.message = msg;
            handler.obtainMessage(3, messageObject).sendToTarget();
        }
    }

    /**
     * Plain carrier for one event, passed as Message.obj and read by WebSocketHandler.
     */
    public class MessageObject {
        String event;
        String id;
        String message;
    }

    /**
     * Builds a javascript: URL that calls WebSocket.<event> with the client id and the Base64 of
     * the UTF-8 text. Base64 keeps quotes and newlines out of the single-quoted literal, and
     * NO_WRAP keeps it on one line. For example, event "onmessage", msg "hi" and id "abc" give
     * javascript:WebSocket.onmessage({"_target":"abc","_data":'aGk='}). A null msg, such as a
     * close with no reason, or a failed encoding, sends the literal text Error! unencoded.
     */
    public String buildJavaScriptData(String event, String msg, String id) {
        String b64EncodedMsg = "Error!";
        try
        {
            if(msg!=null)
            {
                b64EncodedMsg = Base64.encodeToString(msg.getBytes("utf-8"), Base64.NO_WRAP);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        String _js = "javascript:WebSocket." + event + "({\"_target\":\"" + id + "\",\"_data\":'" + b64EncodedMsg + "'})";
        DebugLog.log(TAG, _js);
        return _js;
    }

    /**
     * The keyboard is requested only when the WebView takes focus and isAlive is true; otherwise
     * only focus changes.
     */
    public void showSoftKeyboard(boolean isAlive)
    {
        if(webView.requestFocus()) {
            Context ctx = webView.getContext();
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (isAlive) {
                imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    public void close()
    {
        if(handler!=null)
        {
            // message codes 0..3 are the open/message/close/error events
            for(int i = 0;i<4; i++)
            {
                if(handler.hasMessages(i))
                {
                    handler.removeMessages(i);
                    DebugLog.log(TAG,"removeMessages = "+i);
                }
            }
        }

        if(clients!=null)
        {
            // Walks from the end by index and closes each non-null client. The list itself is left
            // as it is.
            for(int i=clients.size()-1; i>=0; i--)
            {
                if(clients.get(i)!=null)
                {
                    clients.get(i).close();
                }
            }
        }
    }

    public WebView getWebView() {
        return webView;
    }
}
