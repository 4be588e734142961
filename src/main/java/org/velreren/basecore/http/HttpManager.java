/*
 * Sends HTTP GET, POST and raw-bytes requests through a shared AsyncHttpClient singleton, merges
 * equal in-flight requests and delivers results to callbacks on the request objects. A caller
 * builds a Request or RawBytesRequest with host, params, headers, cache and timeout settings, then
 * calls httpGet, httpPost or httpRawBytes. Each entry point tags the request with its thread,
 * returns the handle of an equal tracked request if one exists, or else picks the shared client or
 * a new one. It then wraps the request in a response handler and submits a generator that builds
 * the final URL through UrlParamHandler. The handlers here remove themselves from mCurrentTask
 * when they finish, parse JSON through IParse or Parser, write the cache and call success, failed
 * or canceled. Debug builds also keep counters and per-exception statistics that dumpStatistic
 * prints.
 */
package org.velreren.basecore.http;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.velreren.basecore.debug.DebugConfig;
import org.velreren.basecore.utils.ApplicationContext;
import org.velreren.basecore.utils.StringUtils;

/**
 * 类说明：
 * <p>
 * 使用方法：
 * 1、初始化Request，提供host和parser
 * host： 网络框架只做http请求，所以必须提供http的地址
 * parser： 负责解析接口返回的json数据，转换为实体的POJO类
 *
 * 2、通过addParam()方法向Request类里添加参数，用于与服务端交互
 * public Request addParam(String key, String value)
 *
 * 3、通过httpGet或者httpPost执行网络请求
 *
 * 4、复写Request的回调方法处理结果
 * success()：  网络请求成功返回后的回调，T为parser返回的POJO类
 * failed()：   网络请求失败后的回调，
 * canceled()： 取消网络请求后的回调，看业务需求可决定是否要实现
 */
public class HttpManager {
    /**
     * Available processor count clamped to the range 2..8, computed once when the class loads.
     */
    public static final int CPU_COUNT;
    private static final String TAG = "HttpManager";
    /**
     * Created lazily by getInstance under sInitLock; the static configuration methods all reach
     * the instance through getInstance.
     */
    private static HttpManager mHttpManager;
    private AsyncHttpClient mAsyncHttpClient;
    private static Object sInitLock = new Object();
    /**
     * A null handler leaves URLs unchanged; see handleUrl.
     */
    private UrlParamHandler mUrlParamHandler; // 在子类中实现该接口，将公共参数加到URL中
    /**
     * Interceptors are recorded here as well as on the shared client, so that clients built later
     * by createHttpClient get the same list.
     */
    private static volatile List<HttpRequestInterceptor> sReqInterceptor;
    private static volatile List<HttpResponseInterceptor> sResInterceptor;

    static {
        CPU_COUNT = getCPUCount();
    }

    /**
     * Examples: 1 core gives 2, 4 cores give 4, 12 cores give 8.
     */
    public static int getCPUCount() {
        int ret = Runtime.getRuntime().availableProcessors();
        ret = ret < 2 ? 2 : (ret > 8 ? 8 : ret);
        DebugConfig.Log.d("dev_log", "getCPUCount: " + ret);
        return ret;
    }

    public static HttpManager getInstance() {
        // Locking on sInitLock makes concurrent first callers share one instance instead of each
        // creating its own.
        synchronized (sInitLock) {
            if (null == mHttpManager) {
                mHttpManager = new HttpManager();
            }
            return mHttpManager;
        }
    }

    /**
     * Handlers of in-flight tracked requests, used for merging duplicates and for cancelByUrl.
     * Handlers remove themselves from callback threads while other threads iterate, and the
     * copy-on-write list allows that without ConcurrentModificationException.
     */
    private final List<AsyncHttpResponseHandler> mCurrentTask = new CopyOnWriteArrayList<>();
    /**
     * The same policy object goes to the shared client and to every client made by
     * createHttpClient.
     */
    private AsyncHttpClient.IExecutorPolicy iExecutorPolicy = new IExecutorPolicyImp();

    /**
     * Cancels with tryDisconnectNet set to true.
     */
    public void cancelByUrl(String url) {
        cancelByUrl(url, true);
    }

    public void cancelByUrl(String url, boolean tryDisconnectNet) {
        if (null == url) {
            return;
        }

        AsyncHttpResponseHandler target = null;
        BaseRequest baseRequest;
        for (AsyncHttpResponseHandler handler : mCurrentTask) {
            baseRequest = handler.getBaseRequest();
            if (null != baseRequest
                    && baseRequest.mHost.contains(url)) {

                if (null != baseRequest.mRequestHandle) {
                    // The handler's own cancel callback may already remove it. The remove below
                    // then simply returns false.
                    baseRequest.mRequestHandle.cancel(true, tryDisconnectNet);
                }
                target = handler;
                break;
            }
        }

        if (null != target) {
            mCurrentTask.remove(target);
        }
    }

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private HttpManager() {
        mAsyncHttpClient = new AsyncHttpClient();
        mAsyncHttpClient.setThreadPool(iExecutorPolicy);
    }

    /**
     * The shared client gets the interceptors immediately, while clients built later get them from
     * sReqInterceptor. Passing the same list twice adds its entries twice.
     */
    public static void addRequestInterceptor(List<HttpRequestInterceptor> itcps) {
        getInstance().mAsyncHttpClient.addRequestInterceptor(itcps);
        if (null == sReqInterceptor) {
            sReqInterceptor = new ArrayList<>();
        }
        sReqInterceptor.addAll(itcps);
    }

    /**
     * Mirrors addRequestInterceptor for response interceptors.
     */
    public static void addResponseInterceptor(List<HttpResponseInterceptor> itcps) {
        getInstance().mAsyncHttpClient.addResponseInterceptor(itcps);
        if (null == sResInterceptor) {
            sResInterceptor = new ArrayList<>();
        }
        sResInterceptor.addAll(itcps);
    }

    /**
     * Replaces any earlier handler. Null turns off common parameters. The handler is read when a
     * request generator builds its URL.
     */
    public static void setUrlParamHandler(UrlParamHandler urlHandler) {
        getInstance().mUrlParamHandler = urlHandler;
    }

    // 由 UrlParamHandler 给 url 加公共参数，没有设置时 url 不变
    private static String handleUrl(Context context, String url, UrlParamHandler urlParamHandler, boolean shouldAppendAnyParams) {
        return null == urlParamHandler ? url : urlParamHandler.appendCommonParamsToUrl(context, url, shouldAppendAnyParams);
    }

    /**
     * Returns the handle of an equal tracked request, or null if this one must be sent.
     */
    private RequestHandle filterRequest(Request request) {
        // 非主线程调用时记录线程id，用于区分重复请求
        if (!callbackToMain()) {
            request.mCurrentThreadId = Thread.currentThread().getId();
        }
        return getPreviousRequestHandle(request);
    }

    /**
     * A request that keeps every default shares mAsyncHttpClient; any other request gets a new
     * client. The timeout is set on either one. For the shared client both values equal
     * sDefaultTimeout, because useSingletonClient required that.
     */
    private AsyncHttpClient getClient(final BaseRequest request) {
        AsyncHttpClient ret = useSingletonClient(request) ? mAsyncHttpClient : createHttpClient(request.fixNoHttpResponseException, request.customKeyStore);
        ret.setTimeout(request.mConnectionTimeout, request.mSocketTimeout);
        return ret;
    }

    /**
     * The callback is stored before filterRequest runs. If an equal request is already tracked,
     * setBaseRequest rebinds that handler to this request and reads this callback, so the latest
     * caller receives the result.
     */
    public RequestHandle httpPost(final Request request, IHttpRequestCallBack callback) {
        if (null == request) {
            DebugConfig.Log.e(TAG, "get request == null");
            return null;
        }
        request.mIHttpRequestCallBack = callback;
        DebugConfig.Log.d(TAG, "get request == " + request.getHost());
        RequestHandle requestHandle;
        if (null != (requestHandle = filterRequest(request))) {
            return requestHandle;
        }

        // mTotalCount feeds dumpStatistic and only moves in debug builds.
        AsyncHttpClient httpClient = getClient(request);
        if (DebugConfig.isDebug()) {
            mTotalCount.addAndGet(1);
        }

        // Built before post so the generator can report entity errors to it through
        // paramsToEntity.
        final AsyncHttpResponseHandler responseHandler = generateResponseHandler(request);
        try {
            // The request is built inside the generator rather than up front. The client also
            // reads the host and the retry settings from the generator.
            requestHandle = httpClient.post(new AsyncHttpClient.IGenerateHttpUriRequest() {

                @Override
                public HttpUriRequest generateHttpUriRequest() {
                    HttpEntityEnclosingRequestBase httpPost = new HttpPost(URI.create(handleUrl(request.getContext(), request.getHost(), mUrlParamHandler, request.mShouldAppendAnyParams)).normalize());
                    RequestParams params = request.getRequestParams();
                    if (params != null) {
                        httpPost.setEntity(paramsToEntity(params, responseHandler));
                    }
                    Header[] headers = request.getRequestHeader();
                    if (headers != null) {
                        httpPost.setHeaders(headers);
                    }
                    return httpPost;
                }

                @Override
                public String getHost() {
                    return request.getHost();
                }

                @Override
                public int getMaxRetries() {
                    return request.maxRetries;
                }

                @Override
                public int getRetryInterval() {
                    return request.retryInterval;
                }
            }, responseHandler);
        } catch (Exception e) {
            if (DebugConfig.isDebug()) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            return null;
        }

        // Only requests without a callback are tracked. Those with a callback never merge with
        // later equal requests and cannot be cancelled by URL.
        if (null == callback && null != requestHandle) {
            request.mRequestHandle = requestHandle;
            mCurrentTask.add(responseHandler);
        }
        return requestHandle;
    }

    /**
     * Builds the entity for the given params.
     *
     * @param responseHandler if handler is not null and an IOException occurred then handler is notified via
     *                        sendFailureMessage, otherwise the stack trace is printed
     * @return HttpEntity resulting entity or null in case of error
     */
    public static HttpEntity paramsToEntity(RequestParams params, ResponseHandlerInterface responseHandler) {
        HttpEntity entity = null;

        try {
            if (params != null) {
                entity = params.getEntity(responseHandler);
            }
        } catch (IOException e) {
            if (responseHandler != null) {
                responseHandler.sendFailureMessage(0, null, null, e);
            } else {
                e.printStackTrace();
            }
        }

        return entity;
    }

    /**
     * Builds a client that is not cached, so each request needing non-default settings creates its
     * own. It is given the recorded interceptors and the shared executor policy.
     */
    private AsyncHttpClient createHttpClient(boolean fixNoHttpResponseException, KeyStore keyStore) {
        AsyncHttpClient client = new AsyncHttpClient(fixNoHttpResponseException, keyStore);

        if (null != sReqInterceptor) {
            client.addRequestInterceptor(sReqInterceptor);
        }
        if (null != sResInterceptor) {
            client.addResponseInterceptor(sResInterceptor);
        }
        client.setThreadPool(iExecutorPolicy);
        return client;
    }

    /**
     * With no callback, the request is tracked and can merge with equal requests.
     */
    public RequestHandle httpGet(final Request request) {
        return httpGet(request, null);
    }

    /**
     * Same flow as httpPost, except that sendGetRequest places the params in the query string.
     */
    public RequestHandle httpGet(final Request request, IHttpRequestCallBack callback) {
        if (null == request) {
            DebugConfig.Log.e(TAG, "get request == null");
            return null;
        }
        request.mIHttpRequestCallBack = callback;
        DebugConfig.Log.d(TAG, "get request == " + request.getHost());
        RequestHandle requestHandle;
        if (null != (requestHandle = filterRequest(request))) {
            return requestHandle;
        }

        AsyncHttpClient client = getClient(request);
        if (DebugConfig.isDebug()) {
            mTotalCount.addAndGet(1);
        }

        AsyncHttpResponseHandler responseHandler = generateResponseHandler(request);
        requestHandle = sendGetRequest(client, request, responseHandler);

        if (null == callback && null != requestHandle) {
            request.mRequestHandle = requestHandle;
            mCurrentTask.add(responseHandler);
        }
        return requestHandle;
    }

    /**
     * True on the main thread or on a thread that has no Looper.
     */
    private boolean callbackToMain() {
        Looper mainLooper = Looper.getMainLooper();
        Looper myLooper = Looper.myLooper();
        return myLooper == null || myLooper == mainLooper;
    }

    /**
     * Shared by httpGet and httpRawBytes. The URL is built when the generator runs: common params
     * first, then the request params as a query string.
     */
    private RequestHandle sendGetRequest(AsyncHttpClient client, final BaseRequest request, ResponseHandlerInterface responseHandler) {
        return client.get(responseHandler, new AsyncHttpClient.IGenerateHttpUriRequest() {
            @Override
            public HttpUriRequest generateHttpUriRequest() {
                HttpUriRequest httpGet = new HttpGet(getUrlWithQueryString(handleUrl(request.getContext(), request.getHost(), mUrlParamHandler, request.mShouldAppendAnyParams), request.getRequestParams()));
                Header[] headers = request.getRequestHeader();
                if (headers != null) {
                    httpGet.setHeaders(headers);
                }
                return httpGet;
            }

            @Override
            public String getHost() {
                return request.getHost();
            }

            @Override
            public int getMaxRetries() {
                return request.maxRetries;
            }

            @Override
            public int getRetryInterval() {
                return request.retryInterval;
            }
        });
    }

    public static String getUrlWithQueryString(String url, RequestParams params) {
        if (url == null) {
            return null;
        }
        // Only spaces are escaped; other characters pass through unchanged.
        url = url.replace(" ", "%20");

        if (params != null) {
            // Construct the query string and trim it, in case it
            // includes any excessive white spaces.
            String paramString = params.getParamString().trim();

            // Only add the query string if it isn't empty and it
            // isn't equal to '?'.
            if (!paramString.equals("") && !paramString.equals("?")) {
                url += url.contains("?") ? "&" : "?";
                url += paramString;
            }
        }
        DebugConfig.Log.d("AsyncHttpClient", "getUrlWithQueryString(): " + url);
        return url;
    }

    /**
     * Delivers the response body as raw bytes without JSON parsing. Common URL params are always
     * disabled, so useSingletonClient is false and each send builds its own client. An empty host
     * keeps the default "".
     */
    public abstract static class RawBytesRequest extends BaseRequest {

        public RawBytesRequest(Context context, String host) {
            if (!TextUtils.isEmpty(host)) {
                mHost = host;
            }
            setContext(context);
            disableAppendCommonParams();
        }

        /**
         * Called for network success, network failure and cache delivery alike; a non-null error
         * marks failure or a failed cache write.
         */
        protected abstract void onResult(int statusCode, Header[] headers, byte[] response, Throwable error);

        /**
         * Decides whether a successful body may be written to the cache.
         */
        protected abstract boolean isSuccessData(byte[] response);

        /**
         * Passed to onResult as the error when a successful body could not be saved; the body
         * itself is still delivered.
         */
        public static class SaveCacheFileException extends Exception {
            public SaveCacheFileException(String detailMessage) {
                super(detailMessage);
            }
        }
    }

    /**
     * Same merging as filterRequest, written inline. Every sent raw request is tracked, since this
     * path takes no callback, and mTotalCount is not counted here.
     */
    public RequestHandle httpRawBytes(RawBytesRequest request) {
        if (null == request) {
            DebugConfig.Log.e(TAG, "httpFile, request == null");
            return null;
        }

        if (!callbackToMain()) {
            request.mCurrentThreadId = Thread.currentThread().getId();
        }
        RequestHandle ret;
        if (null != (ret = getPreviousRequestHandle(request))) {
            return ret;
        }

        AsyncHttpClient client = getClient(request);

        AsyncHttpResponseHandler responseHandler = generateResponseHandler(request);
        ret = sendGetRequest(client, request, responseHandler);

        if (null != ret) {
            request.mRequestHandle = ret;
            mCurrentTask.add(responseHandler);
        }
        return ret;
    }

    /**
     * Returns a raw-bytes handler or a JSON handler depending on the request type; any other
     * BaseRequest subclass gets null. Shared settings are then copied onto the handler.
     * setBaseRequest comes last and binds the request, and for JSON requests also the callback.
     */
    private AsyncHttpResponseHandler generateResponseHandler(BaseRequest baseRequest) {
        AsyncHttpResponseHandler responseHandlerInterface = null;
        if (baseRequest instanceof RawBytesRequest) {
            responseHandlerInterface = new AsyncHttpResponseHandler() {
                // Filled by setBaseRequest during generateResponseHandler and replaced when a
                // duplicate request is merged into this handler.
                private RawBytesRequest rawBytesRequest;

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The cache write runs first, and its exception or null becomes the error. A
                    // timestamp of -1 marks data from the network.
                    afterExecute(statusCode, headers, responseBody, tryCaching(responseBody, rawBytesRequest), -1L);
                }

                // Removes the handler from tracking before calling onResult, so an equal request
                // started inside onResult is sent anew instead of joining this finished one.
                private void afterExecute(int statusCode, Header[] headers, byte[] responseBody, Throwable error, long cacheTimestamp) {
                    mCurrentTask.remove(this);
                    if (rawBytesRequest instanceof ICacheTimestamp) {
                        ((ICacheTimestamp) rawBytesRequest).setCacheTimestamp(cacheTimestamp);
                    }
                    rawBytesRequest.onResult(statusCode, headers, responseBody, error);
                }

                // Writes only when caching is enabled, a context, body and non-empty key exist,
                // and isSuccessData accepts the body. A write that returns false yields
                // SaveCacheFileException; otherwise the result is null.
                private Exception tryCaching(byte[] responseBody, RawBytesRequest rawBytesRequest) {
                    Exception ret = null;
                    Context context = getAndroidContext();
                    String cacheKey = getCacheKey();
                    if (rawBytesRequest.mEnableCache && context != null && responseBody != null && !TextUtils.isEmpty(cacheKey)) {
                        if (rawBytesRequest.isSuccessData(responseBody)) {
                            if (!HttpDataCache.setCacheData(context, responseBody, cacheKey, System.currentTimeMillis(), rawBytesRequest.mCacheFilePath)) {
                                ret = new RawBytesRequest.SaveCacheFileException("save cache data to " + rawBytesRequest.mCacheFilePath + " failed");
                            }
                        }
                    }
                    return ret;
                }

                @Override
                public void sendStringMessage(final byte[] bytes, final long cacheTimestamp) {
                    DebugConfig.Log.d(HttpDataCache.class.getSimpleName(), "sendStringMessage: ");
                    if (null != bytes) {
                        postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                afterExecute(0, null, bytes, null, cacheTimestamp);
                            }
                        });
                    } else { // 缓存中没有数据时回调失败
                        postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                onFailure(0, null, null, new Exception("no cache when forced to fetch cache"));
                            }
                        });
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    afterExecute(statusCode, headers, responseBody, error, -1L);
                }

                @Override
                public BaseRequest getBaseRequest() {
                    return rawBytesRequest;
                }

                // Requests of any other type are ignored, so the handler keeps its current
                // request.
                @Override
                public void setBaseRequest(BaseRequest baseRequest) {
                    if (baseRequest instanceof RawBytesRequest) {
                        rawBytesRequest = (RawBytesRequest) baseRequest;
                    }
                }
            };

        } else if (baseRequest instanceof Request) {
            Request request = (Request) baseRequest;
            // The callback is passed here and read again in setBaseRequest, which overwrites it
            // with the same value.
            responseHandlerInterface = new DefaultHttpResponseHandler(request.mIHttpRequestCallBack);
        }

        if (null != responseHandlerInterface) {
            responseHandlerInterface.setShouldAppendAnyParams(baseRequest.mShouldAppendAnyParams);
            responseHandlerInterface.setContext(baseRequest.mContext);
            responseHandlerInterface.setCacheKey(baseRequest.mCacheKey);
            responseHandlerInterface.setCacheTimeout(baseRequest.mCacheTimeout);
            responseHandlerInterface.setStrategy(baseRequest.mStrategy);
            responseHandlerInterface.setBaseRequest(baseRequest);
        }

        return responseHandlerInterface;
    }

    /**
     * Linear scan using BaseRequest.equals. On a match, the new request takes over the old handle
     * and becomes the handler's request. Later callbacks therefore go to the new request object
     * and not to the original one. Returns null when nothing matches.
     */
    private RequestHandle getPreviousRequestHandle(BaseRequest baseRequest) {
        RequestHandle ret = null;
        BaseRequest temp;
        for (AsyncHttpResponseHandler taskRequest : mCurrentTask) {
            temp = taskRequest.getBaseRequest();
            if (null == temp) {
                continue;
            }
            if (baseRequest.equals(temp)) {
                ret = temp.mRequestHandle;
                baseRequest.mRequestHandle = ret;
                taskRequest.setBaseRequest(baseRequest);
                break;
            }
        }

        return ret;
    }

    /**
     * All five conditions must hold. For example, setTimeout(5000, 5000), a custom keystore or
     * disableAppendCommonParams each lead to a new client. sDefaultTimeout is copied into a
     * request when it is constructed, so a later setDefaultTimeout makes older requests miss the
     * first two checks.
     */
    private boolean useSingletonClient(BaseRequest request) {
        return  // 超时时间为默认
                request.mConnectionTimeout == sDefaultTimeout
                        && request.mSocketTimeout == sDefaultTimeout
                        // 不需要修复NoHttpResponseException
                        && !request.fixNoHttpResponseException
                        // 应该加通用参数
                        && request.mShouldAppendAnyParams
                        // 没有自定义keystore
                        && request.customKeyStore == null;
    }

    /**
     * Typed request. genericType is checked against the parsed object in acceptType before success
     * is called.
     */
    public static class Request<T> extends BaseRequest {
        protected IParse<T> mIParse = null;
        private IHttpRequestCallBack mIHttpRequestCallBack;
        private final Class<T> genericType;

        /**
         * Debug builds log and reject hosts longer than 8192 characters. An empty host keeps the
         * default "". Only the application context is kept.
         */
        public Request(Context context, String host, Parser<T> iParse, Class<T> genericType) {
            if (!TextUtils.isEmpty(host)) {
                if (DebugConfig.isDebug() && host.length() > 8192) {
                    Log.e(TAG, "Unreasonable url: " + host);
                    DebugConfig.Log.saveToFile(new DebugConfig.IGetLog() {
                        @Override
                        public String getLog() {
                            return "Url reach unreasonable length: " + host;
                        }
                    }, "unreasonable_url.log");
                    throw new RuntimeException("Url reach unreasonable length!");
                }
                mHost = host;
            }
            setContext(context);
            mIParse = iParse;
            this.genericType = genericType;
        }

        /**
         * Returns the raw Request type so calls can be chained.
         */
        public Request setIParse(IParse<T> parse) {
            mIParse = parse;
            return this;
        }

        /**
         * Decides whether a completed response goes to success or to failed.
         */
        protected boolean acceptType(Object poJo) {
            boolean ret = false;
            // Success needs the parsed object to be an instance of genericType. With a null
            // genericType, as from build(), every response is reported through failed. A
            // non-Parser IParse, or a null parser, always passes.
            boolean typeFit = genericType != null && poJo != null && genericType.isAssignableFrom(poJo.getClass());
            if (typeFit) {
                if (mIParse instanceof Parser) {
                    ret = ((Parser) mIParse).isSuccessData(poJo);
                } else {
                    ret = true;
                }
            }
            return ret;
        }

        /**
         * Covariant override so addParam can be chained on a Request.
         */
        @Override
        public Request addParam(String key, String value) {
            super.addParam(key, value);
            return this;
        }

        public void putBytesForPost(byte[] postBytes) {
            super.mRequestParams.putBytesForPost(postBytes);
        }

        /**
         * A null stream is ignored. The stream is stored under the key "POST_INPUT_STREAM_ONLY" in
         * the request params.
         */
        public void putInputStreamForPost(InputStream inputStream) {
            if (inputStream != null) {
                super.mRequestParams.put("POST_INPUT_STREAM_ONLY", inputStream);
            }
        }

        /**
         * override with your own needs
         */
        protected void success(int statusCode, T poJo) {

        }

        /**
         * override with your own needs
         */
        protected void failed(int statusCode, Object poJo) {

        }

        /**
         * Called from DefaultHttpResponseHandler.onCancel after the callback has been told of the
         * cancel.
         */
        protected void canceled() {

        }
    }

    /**
     * Holds per-request settings and the identity used to merge duplicates. Host, thread id,
     * strategy and params are compared; headers, timeouts and cache settings are not.
     */
    protected static class BaseRequest {
        protected String mHost = "";
        /**
         * Part of equals and hashCode, so adding a param makes an otherwise equal request
         * distinct.
         */
        private RequestParams mRequestParams = new RequestParams();
        /**
         * Not part of equals, so requests that differ only in headers count as duplicates.
         */
        private Hashtable<String, String> mHeaders = new Hashtable<String, String>();
        private long mCacheTimeout = 0;
        /**
         * The write paths in this manager skip caching when this key is empty.
         */
        private String mCacheKey;
        protected boolean mEnableCache;
        protected Context mContext;
        protected int maxRetries = 0;
        protected int retryInterval = 1000;
        protected boolean fixNoHttpResponseException;
        protected KeyStore customKeyStore;
        protected int mStrategy;
        protected boolean mShouldAppendAnyParams = true;
        protected String mCacheFilePath;
        /**
         * Reads sDefaultTimeout when the request is constructed, not when it is sent.
         */
        protected int mConnectionTimeout = sDefaultTimeout;
        protected int mSocketTimeout = sDefaultTimeout;

        /**
         * Retries are clamped to 0..3, so 5 becomes 3 and -1 becomes 0. The interval is stored
         * without checks.
         */
        public void setMaxRetriesAndTimeout(int retries, int retrySleepTimeMS) {
            maxRetries = retries > 3 ? 3 : retries;
            maxRetries = maxRetries < 0 ? 0 : maxRetries;
            retryInterval = retrySleepTimeMS;
        }

        /**
         * A null context leaves the previous one in place. Keeping the application context avoids
         * holding a shorter-lived context such as an Activity.
         */
        public void setContext(Context con) {
            if (null != con) {
                mContext = con.getApplicationContext();
            }
        }

        public Context getContext() {
            return mContext;
        }

        protected long getCacheTimeout() {
            return mCacheTimeout;
        }

        protected String getCacheKey() {
            return mCacheKey;
        }

        /**
         * Turns caching on with a null key, which the write paths in this manager skip.
         */
        @Deprecated
        public void setCacheTimeout(long time) {
            setCacheTimeout(true, time, null);
        }

        public void setCacheTimeout(boolean enableCache, long time, String cacheKey, String cacheFilePath) {
            mEnableCache = enableCache;
            mCacheTimeout = time;
            mCacheKey = cacheKey;
            mCacheFilePath = cacheFilePath;
        }

        /**
         * 参考 {@link BaseRequest#setCacheTimeout(boolean, long, String, String)}
         */
        public void setCacheTimeout(boolean enableCache, long time, String cacheKey) {
            setCacheTimeout(enableCache, time, cacheKey, null);
        }

        /**
         * Creates a request with no context, parser or generic type. With a null genericType,
         * acceptType is always false, so results reach only failed and any callback.
         */
        public static <E> Request build(String host) {
            return new Request(null, host, null, null);
        }

        /**
         * Pairs with an empty key or value are dropped silently.
         */
        public BaseRequest addParam(String key, String value) {
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                mRequestParams.put(key, value);
            }
            return this;
        }

        protected String getHost() {
            return mHost;
        }

        protected RequestParams getRequestParams() {
            return mRequestParams;
        }

        /**
         * Replaces the whole table. Null is allowed and makes getRequestHeader return null.
         */
        public void setRequestHeader(Hashtable<String, String> map) {
            mHeaders = map;
        }

        /**
         * Builds a new array on each call; the order follows Hashtable iteration. Returns null for
         * a null or empty table.
         */
        public Header[] getRequestHeader() {
            if (null != mHeaders && !mHeaders.isEmpty()) {
                List<Header> list = new LinkedList<Header>();
                for (Map.Entry<String, String> en : mHeaders.entrySet()) {
                    list.add(new BasicHeader(en.getKey(), en.getValue()));
                }
                BasicHeader[] hs = new BasicHeader[list.size()];
                list.toArray(hs);
                return hs;
            }
            return null;
        }

        /**
         * Compares against mHost at call time, so it must run after the host is set. Any value
         * other than sDefaultTimeout moves the request onto its own client.
         */
        public void setTimeout(int connectionTimeout, int socketTimeout) {
            // 宿主进程中这两个host不修改超时设置
            if (!(ApplicationContext.mIsHostPorcess &&
                    (mHost.startsWith("http://iface.host.example") || mHost.startsWith("http://iface2.host.example")))) {
                mConnectionTimeout = connectionTimeout;
                mSocketTimeout = socketTimeout;
            }
        }

        /**
         * True forces a dedicated client, built with this flag.
         */
        public void setFixNoHttpResponseException(boolean shouldFix) {
            fixNoHttpResponseException = shouldFix;
        }

        /**
         * A non-null keystore forces a dedicated client; generateKeystore can build one from a
         * certificate stream.
         */
        public void setCustomKeystore(KeyStore keyStore) {
            customKeyStore = keyStore;
        }

        public int getStrategy() {
            return mStrategy;
        }

        /**
         * Part of request equality and copied onto the response handler.
         */
        public void setStrategy(int mStrategy) {
            this.mStrategy = mStrategy;
        }

        /**
         * Disables common params and, through useSingletonClient, forces a dedicated client.
         */
        public void disableAppendCommonParams() {
            mShouldAppendAnyParams = false;
        }

        /**
         * Set only when a request is tracked or merged into a tracked one.
         */
        protected RequestHandle mRequestHandle;
        /**
         * -1 stands for the main thread or a thread without a Looper; see filterRequest.
         */
        protected long mCurrentThreadId = -1;

        @Override
        public boolean equals(Object o) {
            boolean ret = false;
            if (this == o) {
                ret = true;
            } else if (o instanceof BaseRequest) {
                BaseRequest br = (BaseRequest) o;
                if (mHost == null) {
                    ret = super.equals(br);
                } else {
                    ret = mCurrentThreadId == br.mCurrentThreadId
                            && mStrategy == br.mStrategy
                            && mHost.equals(br.mHost)
                            && mRequestParams.equals(br.mRequestParams);
                }
                if (DebugConfig.isDebug()) {
                    boolean isSameHost = mHost != null && mHost.equals(br.mHost);
                    boolean isSameThread = mCurrentThreadId == br.mCurrentThreadId;
                    boolean isSameStrategy = mStrategy == br.mStrategy;
                    boolean isSameParams = mRequestParams.equals(br.mRequestParams);
                    String logStr = "dif for : " + (isSameHost ? "" : "host ") + (isSameThread ? "" : "thread ") + (isSameStrategy ? "" : "strategy ") + (isSameParams ? "" : "params");
                    DebugConfig.Log.d("BaseRequest", "equals, " + logStr);
                }
            }
            return ret;
        }

        @Override
        public int hashCode() {
            return mHost == null ? super.hashCode() : mHost.hashCode() + (int) mCurrentThreadId + mStrategy + mRequestParams.hashCode();
        }
    }

    /**
     * Inner class, so it updates the manager's mCurrentTask and counters. Times are stored as a
     * negative start and then increased by the end time, and -1 means no start was recorded.
     */
    class DefaultHttpResponseHandler extends JsonHttpResponseHandler {
        private IHttpRequestCallBack mCallback;
        private long mRequestTime = -1;
        private long mParseTime = -1;
        private Request mRequest;

        DefaultHttpResponseHandler(IHttpRequestCallBack callback) {
            mCallback = callback;
        }


        @Override
        public void onSuccess(int statusCode, Header[] headers, Object response) {
            if (DebugConfig.isDebug()) {
                mSuccessCount.addAndGet(1);
            }
            if (null != getAsyncHttpRequest()) {
                getAsyncHttpRequest().getLogInfo("task add to completed", "onSuccess");
            }
            // After onStart, mRequestTime holds minus the start time. For example, -1000 plus 1250
            // gives 250 ms. Once the value is positive the check stops a second completion from
            // adding again.
            if (mRequestTime < 0) {
                mRequestTime += System.currentTimeMillis();
            }
            // The callback receives the parsed object before any type check, then the request's
            // own success or failed is called.
            if (null != mCallback) {
                mCallback.onStatistics(mRequestTime, mParseTime);
                mCallback.success(statusCode, response);
            }
            mCurrentTask.remove(this);

            // A parsed object of the wrong type, or one the parser rejects, reaches failed with
            // the status code and a "generic type mismatch" exception.
            if (mRequest.acceptType(response)) {
                mRequest.success(statusCode, response);
            } else {
                mRequest.failed(statusCode, new Exception("generic type mismatch"));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseString) {

            if (null != getAsyncHttpRequest()) {
                getAsyncHttpRequest().getLogInfo("task add to completed", "onFailure" + (throwable == null ? "" : ", " + throwable.getClass().getSimpleName()));
            }
            if (DebugConfig.isDebug()) {
                mExceptionCount.addAndGet(1);
            }
            addExceptionRecord(statusCode, throwable, mRequest);
            if (mRequestTime < 0) {
                mRequestTime += System.currentTimeMillis();
            }
            if (null != mCallback) {
                mCallback.onStatistics(mRequestTime, mParseTime);
                mCallback.failed(statusCode, throwable);
            }
            mCurrentTask.remove(this);
            mRequest.failed(statusCode, throwable);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {

            if (null != getAsyncHttpRequest()) {
                getAsyncHttpRequest().getLogInfo("task add to completed", "onFailure" + (throwable == null ? "" : ", " + throwable.getClass().getSimpleName()));
            }
            if (DebugConfig.isDebug()) {
                mExceptionCount.addAndGet(1);
            }
            addExceptionRecord(statusCode, throwable, mRequest);
            if (mRequestTime < 0) {
                mRequestTime += System.currentTimeMillis();
            }
            if (null != mCallback) {
                mCallback.onStatistics(mRequestTime, mParseTime);
                mCallback.failed(statusCode, throwable);
            }
            mCurrentTask.remove(this);
            mRequest.failed(statusCode, throwable);
        }


        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            if (null != getAsyncHttpRequest()) {
                getAsyncHttpRequest().getLogInfo("task add to completed", "onFailure" + (throwable == null ? "" : ", " + throwable.getClass().getSimpleName()));
            }
            if (DebugConfig.isDebug()) {
                mExceptionCount.addAndGet(1);
            }
            addExceptionRecord(statusCode, throwable, mRequest);
            if (mRequestTime < 0) {
                mRequestTime += System.currentTimeMillis();
            }
            if (null != mCallback) {
                mCallback.onStatistics(mRequestTime, mParseTime);
                mCallback.failed(statusCode, throwable);
            }
            mCurrentTask.remove(this);
            mRequest.failed(statusCode, throwable);
        }


        @Override
        protected Object parseResponse(byte[] responseBody, boolean isFromLocal, long cacheTimeStamp) throws JSONException {
            mParseTime = -System.currentTimeMillis();
            Object ret = responseBody;
            if (null != mRequest && null != mRequest.mIParse) {
                try {
                    Parser parser = null;
                    if (mRequest.mIParse instanceof Parser) {
                        parser = (Parser) mRequest.mIParse;
                    }
                    boolean forceParseStr = parser == null ? false : parser.forceParseStr();

                    // forceParseStr skips JSON parsing and gives parse(String) the body decoded
                    // with the handler's charset.
                    Object response = forceParseStr ? getResponseString(responseBody, getCharset()) : super.parseResponse(responseBody, isFromLocal, cacheTimeStamp);
                    ret = parseObj(response);
                    if (ret instanceof ICacheTimestamp && isFromLocal) {
                        ((ICacheTimestamp) ret).setCacheTimestamp(cacheTimeStamp);
                    }
                    //缓存
                    if (parser != null && response != null && mRequest.mEnableCache) {
                        String cacheKey = getCacheKey();
                        Context context = getAndroidContext();
                        if (!TextUtils.isEmpty(cacheKey) && context != null) {
                            //不是本地缓存
                            if (!isFromLocal && parser.isSuccessData(ret)) {
                                DebugConfig.Log.d(HttpDataCache.class.getSimpleName(), "write to cache");
                                DebugConfig.Log.d(HttpDataCache.class.getSimpleName(), "write cacheKey:" + cacheKey);
                                HttpDataCache.setCacheData(getAndroidContext(), response.toString(), cacheKey, System.currentTimeMillis());
                            }
                        }
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
            // Identity check: ret is still the byte array only when nothing was parsed.
            if (ret == responseBody) {
                ret = getResponseString(responseBody, getCharset());
            }
            mParseTime += System.currentTimeMillis();
            return ret;
        }

        /**
         * A JSONObject goes to any IParse, while arrays and strings need a Parser. Anything else
         * raises JSONException. Parser's default parse(String) and parse(JSONArray) return null,
         * so their results later fail acceptType.
         */
        private Object parseObj(Object obj) throws JSONException {
            Object poJo;
            if (obj instanceof JSONObject) {
                poJo = mRequest.mIParse.parse((JSONObject) obj);
            } else if (obj instanceof JSONArray && mRequest.mIParse instanceof Parser) {
                poJo = ((Parser) mRequest.mIParse).parse((JSONArray) obj);
            } else if (obj instanceof String && mRequest.mIParse instanceof Parser) {
                poJo = ((Parser) mRequest.mIParse).parse((String) obj);
            } else {
                throw new JSONException("parseResponse return a None JSONObject !");
            }
            return poJo;
        }

        @Override
        public void onCancel() {
            if (null != getAsyncHttpRequest()) {
                getAsyncHttpRequest().getLogInfo("task add to completed", "onCancel");
            }
            if (mRequestTime < 0) {
                mRequestTime += System.currentTimeMillis();
            }
            if (null != mCallback) {
                mCallback.onStatistics(mRequestTime, mParseTime);
                mCallback.failed(-1, new FailedByCancelException());
            }
            if (DebugConfig.isDebug()) {
                mCancelCount.addAndGet(1);
            }
            mCurrentTask.remove(this);
            mRequest.canceled();
            super.onCancel();
        }

        @Override
        public void onStart() {
            super.onStart();
            mRequestTime = -System.currentTimeMillis();
        }

        @Override
        public BaseRequest getBaseRequest() {
            return mRequest;
        }

        @Override
        public void setBaseRequest(BaseRequest baseRequest) {
            if (baseRequest instanceof Request) {
                mRequest = (Request) baseRequest;
                mCallback = mRequest.mIHttpRequestCallBack;
            }
        }
    }

    /**
     * Failure count for one host prefix.
     */
    static class Statistics {
        public String mUrl = "";
        public long mCrashCount = 0;
    }

    /**
     * Exception class name, then host cut to 65 characters, then Statistics. The five fields here
     * change only in debug builds.
     */
    private final ConcurrentMap<String, Map<String, Statistics>> mRecord = new ConcurrentHashMap<String, Map<String, Statistics>>();
    private final AtomicInteger mTotalCount = new AtomicInteger();
    private final AtomicInteger mExceptionCount = new AtomicInteger();
    private final AtomicInteger mCancelCount = new AtomicInteger();
    private final AtomicInteger mSuccessCount = new AtomicInteger();

    /**
     * Every failure is passed to DebugConfig.Log.addLog through IGetLog. The per-class statistics
     * below are kept only in debug builds, and only with a throwable and a non-empty host.
     */
    private void addExceptionRecord(final int statusCode, final Throwable throwable, final Request request) {
        DebugConfig.Log.addLog(1, new DebugConfig.IGetLog() {
            @Override
            public String getLog() {
                long t = System.currentTimeMillis();
                StringBuffer logStringBuffer = new StringBuffer();
                logStringBuffer.append("request url: " + request.mHost).append("\nstatus code: " + statusCode).append("\nexception: \n" + getExceptionStackTraceStr(throwable));
                String ret = logStringBuffer.toString();
                DebugConfig.Log.d("addExceptionRecord", "takes: " + (System.currentTimeMillis() - t) + " length is " + ret.length());
                return ret;
            }
        });
        if (!DebugConfig.isDebug()) {
            return;
        }
        if (null == throwable || null == request || TextUtils.isEmpty(request.mHost)) {
            return;
        }

        String cls = throwable.getClass().getName();

        Map<String, Statistics> stringStatisticsMap;
        // Creating the inner map under the mRecord lock keeps two threads from each putting their
        // own map for the same class.
        synchronized (mRecord) {
            if (null == (stringStatisticsMap = mRecord.get(cls))) {
                stringStatisticsMap = new HashMap<String, Statistics>(2);
                mRecord.put(cls, stringStatisticsMap);
            }
        }

        String subKey;
        // Example: two 100-character hosts that share their first 65 characters share one entry;
        // mUrl keeps the most recent full host.
        if (request.mHost.length() > 65) {
            subKey = request.mHost.substring(0, 65);
        } else {
            subKey = request.mHost;
        }
        Statistics statistics;
        synchronized (stringStatisticsMap) {
            if (null == (statistics = stringStatisticsMap.get(subKey))) {
                statistics = new Statistics();
                stringStatisticsMap.put(subKey, statistics);
            }
        }
        statistics.mCrashCount += 1;
        statistics.mUrl = request.mHost;
    }

    /**
     * Returns the throwable's stack trace as a string. In release builds it returns "" if printing
     * fails, while debug builds rethrow.
     */
    private String getExceptionStackTraceStr(Throwable t) {
        StringWriter sw = null;
        PrintWriter pw = null;
        String ret = "";
        try {
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            ret = sw.toString();
        } catch (Exception e) {
            if (DebugConfig.isDebug()) {
                throw e;
            }
        } finally {
            if (null != sw) {
                try {
                    sw.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (null != pw) {
                try {
                    pw.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Builds a text report of the counters and of each exception class with its per-host counts.
     * All of these values change only in debug builds.
     */
    public String dumpStatistic() {
        StringBuilder sb = new StringBuilder();
        sb.append("mTotalCount: ").append(mTotalCount).append(", ")
                .append("mSuccessCount: ").append(mSuccessCount).append(", ")
                .append("mCancelCount: ").append(mCancelCount).append(", ")
                .append("mExceptionCount: ").append(mExceptionCount)
                .append("\n ")
                .append("Exception details as below")
                .append("\n ");
        for (Map.Entry<String, Map<String, Statistics>> entry : mRecord.entrySet()) {
            String s = entry.getKey();
            sb.append("Exception class: ").append(s).append("\n ");
            Map<String, Statistics> ms = entry.getValue();
            if (ms != null) {
                for (Statistics statistics : ms.values()) {
                    sb.append("mCrashCount: ").append(statistics.mCrashCount).append(", mUrl: ").append(statistics.mUrl).append("\n");
                }
            }
            sb.append("================================\n");
        }
        return sb.toString();
    }

    /**
     * Passed to IHttpRequestCallBack.failed, with status -1, when a request is cancelled.
     */
    public static class FailedByCancelException extends Exception {

    }

    /**
     * success receives whatever parseResponse returned, without the generic type check.
     * onStatistics is called first with the request and parse durations.
     */
    public abstract static class IHttpRequestCallBack {
        //成功回调
        public abstract void success(int statusCode, Object resultData);

        /**
         * 如果有异常的情况，回调到该该方法
         * Exception
         * 取消
         */
        public abstract void failed(int statusCode, Object throwable);

        public void onStatistics(long requestTime, long parseTime) {

        }
    }

    /**
     * 需要解析json数据的请求可以实现下面的Parser接口，对返回数据进行解析
     */
    public interface IParse<T> {
        /**
         * A plain IParse only receives JSONObject bodies; any other body ends in JSONException.
         */
        T parse(JSONObject obj);
    }

    /**
     * Adds parsing of strings and arrays, a success test and forceParseStr on top of IParse. Each
     * read helper returns its default when the object is null, the key is empty or missing, or the
     * lookup throws.
     */
    public abstract static class Parser<T> implements IParse<T> {

        /**
         * Gates both success delivery, through acceptType, and cache writes; the default accepts
         * everything.
         */
        public boolean isSuccessData(T poJo) {
            return true;
        }

        protected T parse(String result) {
            return null;
        }

        protected T parse(JSONArray result) {
            return null;
        }

        /**
         * When true, the body is decoded as a string and parse(String) is used instead of JSON
         * parsing.
         */
        protected boolean forceParseStr() {
            return false;
        }

        // json辅助方法开始
        protected long readLong(JSONObject jObj, String key) {
            return readLong(jObj, key, 0);
        }

        /**
         * optLong also falls back to the default when the value cannot be read as a number.
         */
        protected long readLong(JSONObject jObj, String key, long _defaultValue) {
            if (null == jObj || StringUtils.isEmpty(key)) {
                return _defaultValue;
            }
            long ret = _defaultValue;
            try {
                if (jObj.has(key)) {
                    ret = jObj.optLong(key, _defaultValue);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                jObj = null;
                key = null;
            }
            return ret;
        }

        protected int readInt(JSONObject jObj, String key) {
            return readInt(jObj, key, 0);
        }

        /**
         * optInt falls back to the default when the value cannot be read as a number.
         */
        protected int readInt(JSONObject jObj, String key, int _defaultValue) {
            if (null == jObj || StringUtils.isEmpty(key)) {
                return _defaultValue;
            }
            int ret = _defaultValue;
            try {
                if (jObj.has(key)) {
                    ret = jObj.optInt(key, _defaultValue);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                jObj = null;
                key = null;
            }

            return ret;
        }

        /**
         * Same lookup as readInt with a default.
         */
        protected int readIntAdjust(JSONObject jObj, String key, int _defaultValue) {
            if (null == jObj || StringUtils.isEmpty(key)) {
                return _defaultValue;
            }
            int ret = _defaultValue;
            try {
                if (jObj.has(key)) {
                    ret = jObj.optInt(key, _defaultValue);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                jObj = null;
                key = null;
            }

            return ret;
        }

        /**
         * Same lookup as readInt with a default.
         */
        protected int readIntForceDefaultValue(JSONObject jObj, String key, int _defaultValue) {
            if (null == jObj || StringUtils.isEmpty(key)) {
                return _defaultValue;
            }
            int ret = _defaultValue;
            try {
                if (jObj.has(key)) {
                    ret = jObj.optInt(key, _defaultValue);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                jObj = null;
                key = null;
            }

            return ret;
        }

        protected String readString(JSONObject jObj, String key) {
            return readString(jObj, key, "");
        }

        /**
         * The optString result passes through StringUtils.maskNull before it is returned.
         */
        protected String readString(JSONObject jObj, String key, String _defaultValue) {
            if (null == jObj || StringUtils.isEmpty(key)) {
                return _defaultValue;
            }
            String rtnStr = _defaultValue;
            try {
                if (jObj.has(key)) {
                    rtnStr = jObj.optString(key, _defaultValue);
                    rtnStr = StringUtils.maskNull(rtnStr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                jObj = null;
                key = null;
                _defaultValue = null;
            }
            return rtnStr;
        }

        /**
         * Returns null when the key is missing or not an object; a null jObj throws inside the
         * try, which is caught, and also gives null.
         */
        protected JSONObject readObj(JSONObject jObj, String name) {
            JSONObject ret = null;
            try {
                ret = jObj.optJSONObject(name);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                jObj = null;
                name = null;
            }
            return ret;
        }

        /**
         * An index out of range or a non-object element gives null.
         */
        protected JSONObject readObj(JSONArray jArr, int index) {
            JSONObject ret = null;
            try {
                ret = jArr.optJSONObject(index);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                jArr = null;
            }
            return ret;
        }

        /**
         * Returns null when the key is missing or not an array.
         */
        protected JSONArray readArr(JSONObject jObj, String name) {
            JSONArray rtnArr = null;
            try {
                rtnArr = jObj.optJSONArray(name);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                jObj = null;
                name = null;
            }
            return rtnArr;
        }

        /**
         * Static, unlike the other read helpers, so it can be called without a Parser instance.
         */
        protected static boolean readBoolean(JSONObject jObj, String key, boolean _defaultValue) {
            if (null == jObj || StringUtils.isEmpty(key)) {
                return _defaultValue;
            }
            boolean ret = _defaultValue;
            try {
                if (jObj.has(key)) {
                    ret = jObj.optBoolean(key, _defaultValue);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                jObj = null;
                key = null;
                _defaultValue = false;
            }
            return ret;
        }
        // json辅助方法结束

    }

    /**
     * Reads one X.509 certificate and closes the stream. It returns an empty keystore of the
     * default type holding that certificate under alias "ca". Returns null for null input or on
     * any exception; pass the result to setCustomKeystore.
     */
    public static KeyStore generateKeystore(InputStream inputStream) {
        KeyStore ret = null;
        try {
            if (inputStream != null) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                InputStream caInput = new BufferedInputStream(inputStream);
                Certificate ca = null;
                try {
                    ca = cf.generateCertificate(caInput);
                } finally {
                    caInput.close();
                    inputStream.close();
                }

                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);
                ret = keyStore;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The base implementation returns the URL unchanged. Subclasses override
     * appendCommonParamsToUrl and are installed with setUrlParamHandler.
     */
    public static abstract class UrlParamHandler {

        /**
         * 为某个host申请一下通用参数
         */
        public String appendCommonParamsToUrl(Context context, String url, boolean shouldAppendAnyParams) {
            return url;
        }
    }

    /**
     * Ten seconds. Also the value useSingletonClient compares against to decide whether a request
     * may use the shared client.
     */
    private static int sDefaultTimeout = 10 * 1000;

    /**
     * Values of 1000 ms or less are ignored, so 500 changes nothing and 15000 is accepted. The new
     * value applies only to requests constructed afterwards.
     */
    public void setDefaultTimeout(int timeout) {
        DebugConfig.Log.d(TAG, "setDefaultTimeout: " + timeout);
        if (timeout > 1000) {
            sDefaultTimeout = timeout;
        }
    }

}
