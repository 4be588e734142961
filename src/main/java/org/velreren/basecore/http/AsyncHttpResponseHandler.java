/*
 * Receives results on the request thread and turns them into on* callbacks. sendResponseMessage
 * reads the whole body, records its charset and chooses success or failure by status code, and
 * sendStringMessage does the same for cached bytes. Each send* wraps its on* call in a Runnable
 * for postRunnable, which runs it at once in synchronous mode or posts it to the Handler made at
 * construction. Finish, progress and retry are only logged, never delivered. The cache and
 * strategy fields are only stored and returned here.
 */
package org.velreren.basecore.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;
import org.velreren.basecore.debug.DebugConfig;

/**
 * 请求结果的处理者。send* 在请求线程上调用，对应的 on* 回调投递到创建者所在的 Looper 线程
 * （没有 Looper 的线程投递到主线程）；同步模式下 on* 直接在请求线程上执行。
 */
public abstract class AsyncHttpResponseHandler implements ResponseHandlerInterface {
    private static final String TAG = "AsyncHttpResponseHandler";
    public static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Bound to the constructing thread's Looper, so the thread that creates the handler decides
     * where the on* callbacks run.
     */
    private final Handler mHandler;
    private boolean mUseSynchronousMode;
    private String mRequestUrl;
    /**
     * Starts as UTF-8 and changes only when a response declares a charset, so a reused handler
     * keeps the last one declared.
     */
    private String mResponseCharset = DEFAULT_CHARSET;
    private Context mContext;
    private String mCacheKey;
    private long mCacheTimeout;
    private int mStrategy;
    private boolean mShouldAppendAnyParams = true;
    /**
     * Set by AsyncHttpClient when it builds the request for this handler.
     */
    private AsyncHttpRequest mAsyncHttpRequest;

    public AsyncHttpResponseHandler() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper == null ? Looper.getMainLooper() : looper);
    }

    public void onStart() {
    }

    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
    }

    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    }

    public void onCancel() {
        DebugConfig.Log.d(TAG, "Request got cancelled: " + mRequestUrl);
    }

    /**
     * 在回调线程上执行；同步模式下直接执行
     */
    protected void postRunnable(Runnable runnable) {
        // The flag is read on every call, so a change of mode affects only later messages.
        if (mUseSynchronousMode) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    @Override
    public void sendSuccessMessage(final int statusCode, final Header[] headers, final byte[] responseBody) {
        postRunnable(new Runnable() {
            @Override
            public void run() {
                onSuccess(statusCode, headers, responseBody);
            }
        });
    }

    @Override
    public void sendFailureMessage(final int statusCode, final Header[] headers, final byte[] responseBody,
            final Throwable error) {
        postRunnable(new Runnable() {
            @Override
            public void run() {
                onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    @Override
    public void sendStartMessage() {
        postRunnable(new Runnable() {
            @Override
            public void run() {
                onStart();
            }
        });
    }

    @Override
    public void sendFinishMessage() {
        DebugConfig.Log.d(TAG, "finish: " + mRequestUrl);
    }

    @Override
    public void sendProgressMessage(int bytesWritten, int totalSize) {
        DebugConfig.Log.d(TAG, "progress: " + bytesWritten + "/" + totalSize);
    }

    @Override
    public void sendCancelMessage() {
        postRunnable(new Runnable() {
            @Override
            public void run() {
                onCancel();
            }
        });
    }

    @Override
    public void sendRetryMessage(int retryNo) {
        DebugConfig.Log.d(TAG, "retry no. " + retryNo + ": " + mRequestUrl);
    }

    /**
     * 缓存数据当作状态码为 0 的成功交付；强制读缓存却没有缓存时（数据为 null）交付失败
     */
    @Override
    public void sendStringMessage(final byte[] responseBody, long cacheTimestamp) {
        if (null != responseBody) {
            // Cached bytes arrive as a success with status 0 and null headers; cacheTimestamp is
            // not passed on.
            sendSuccessMessage(0, null, responseBody);
        } else {
            sendFailureMessage(0, null, null, new Exception("no cache when forced to fetch cache"));
        }
    }

    /**
     * 读出响应的全部内容；状态码 300 及以上交付失败，否则交付成功
     */
    @Override
    public boolean sendResponseMessage(HttpResponse response) throws IOException {
        // Checked both before and after reading the body, so an interrupt during a long read still
        // stops delivery.
        if (Thread.currentThread().isInterrupted()) {
            return false;
        }
        StatusLine status = response.getStatusLine();
        HttpEntity entity = response.getEntity();
        byte[] responseBody = null;
        if (null != entity) {
            // getContentCharSet returns the charset parameter of Content-Type, or null when there
            // is none.
            String charset = EntityUtils.getContentCharSet(entity);
            if (null != charset) {
                mResponseCharset = charset;
            }
            // The whole body is held in memory; a missing entity leaves it null, so a success can
            // carry a null body.
            responseBody = EntityUtils.toByteArray(entity);
        }
        if (Thread.currentThread().isInterrupted()) {
            return false;
        }
        // 300 and above fail, so a 304 becomes onFailure with HttpResponseException(304, reason),
        // while 200 to 299 and any lower code succeed.
        if (status.getStatusCode() >= 300) {
            sendFailureMessage(status.getStatusCode(), response.getAllHeaders(), responseBody,
                    new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
        } else {
            sendSuccessMessage(status.getStatusCode(), response.getAllHeaders(), responseBody);
        }
        // false is returned on every path, whether or not a result was delivered.
        return false;
    }

    @Override
    public void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
    }

    @Override
    public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
    }

    /**
     * 按字符集转成字符串并去掉 UTF-8 的 BOM；内容为 null 或字符集不支持时返回 null
     */
    public static String getResponseString(byte[] bytes, String charset) {
        try {
            String ret = bytes == null ? null : new String(bytes, charset);
            if (ret != null && ret.startsWith("\uFEFF")) {
                ret = ret.substring(1);
            }
            return ret;
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name logs the error and yields null instead of throwing.
            DebugConfig.Log.e(TAG, "Encoding response into string failed: " + e);
            return null;
        }
    }

    /**
     * 响应声明的字符集，未声明时为 UTF-8
     */
    public String getCharset() {
        return mResponseCharset;
    }

    public AsyncHttpRequest getAsyncHttpRequest() {
        return mAsyncHttpRequest;
    }

    void setAsyncHttpRequest(AsyncHttpRequest asyncHttpRequest) {
        mAsyncHttpRequest = asyncHttpRequest;
    }

    /**
     * HttpManager 的处理者返回各自的请求
     */
    public HttpManager.BaseRequest getBaseRequest() {
        // Both this and the setter do nothing here, so only a subclass that overrides them keeps a
        // request.
        return null;
    }

    public void setBaseRequest(HttpManager.BaseRequest baseRequest) {
    }

    @Override
    public void setRequestUrl(String url) {
        mRequestUrl = url;
    }

    @Override
    public void setUseSynchronousMode(boolean use) {
        mUseSynchronousMode = use;
    }

    @Override
    public boolean getUseSynchronousMode() {
        return mUseSynchronousMode;
    }

    /**
     * The cache timeout and the strategy default to 0, key and context to null, and appending
     * params is on until the setters change them.
     */
    @Override
    public long getCacheTimeout() {
        return mCacheTimeout;
    }

    public void setCacheTimeout(long cacheTimeout) {
        mCacheTimeout = cacheTimeout;
    }

    @Override
    public String getCacheKey() {
        return mCacheKey;
    }

    public void setCacheKey(String cacheKey) {
        mCacheKey = cacheKey;
    }

    @Override
    public Context getAndroidContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public int getFetchingStrategy() {
        return mStrategy;
    }

    public void setStrategy(int strategy) {
        mStrategy = strategy;
    }

    @Override
    public boolean shouldAppendAnyParams() {
        return mShouldAppendAnyParams;
    }

    public void setShouldAppendAnyParams(boolean shouldAppendAnyParams) {
        mShouldAppendAnyParams = shouldAppendAnyParams;
    }
}
