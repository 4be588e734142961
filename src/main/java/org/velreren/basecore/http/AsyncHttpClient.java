/*
 * Builds one DefaultHttpClient with a pooled, thread-safe connection manager and sends requests
 * through it asynchronously. Each get or post goes through sendRequest, which checks the
 * arguments, gives the host to the response handler, wraps generator and handler in an
 * AsyncHttpRequest and submits it to the executor the policy picks for that request. The client,
 * its params and its HttpContext are shared by every request, and setTimeout and the interceptor
 * methods change them for all later ones. The scheme registry chosen at construction fixes how
 * https certificates are checked for the client's whole life.
 */
package org.velreren.basecore.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;
import org.velreren.basecore.debug.DebugConfig;

/**
 * 异步 http 客户端：每个请求包成 AsyncHttpRequest，交给 IExecutorPolicy 选出的线程池执行。
 * 重试由 AsyncHttpRequest 自己做，HttpClient 内部不再重试。
 */
public class AsyncHttpClient {
    private static final String TAG = "AsyncHttpClient";
    /**
     * Used both as the per-route and as the total limit, so one host can hold all 10 pooled
     * connections.
     */
    private static final int DEFAULT_MAX_CONNECTIONS = 10;
    /**
     * 10 000 ms, applied at construction to the pool wait, the connect timeout and the socket read
     * timeout.
     */
    private static final int DEFAULT_TIMEOUT = 10 * 1000;

    private final DefaultHttpClient httpClient;
    private final HttpContext httpContext;
    /**
     * Set by setThreadPool, or filled with IExecutorPolicyImp on the first send if still null.
     */
    private IExecutorPolicy executorPolicy;

    /**
     * 按请求选线程池
     */
    public interface IExecutorPolicy {
        ExecutorService getExecutor(AsyncHttpRequest uriRequest);
    }

    /**
     * 在请求线程上才生成 HttpUriRequest，并给出重试参数
     */
    public interface IGenerateHttpUriRequest {
        HttpUriRequest generateHttpUriRequest();

        String getHost();

        int getMaxRetries();

        int getRetryInterval();
    }

    public AsyncHttpClient() {
        this(false, 80, 443, null);
    }

    public AsyncHttpClient(boolean fixNoHttpResponseException, KeyStore keyStore) {
        this(fixNoHttpResponseException, 80, 443, keyStore);
    }

    public AsyncHttpClient(boolean fixNoHttpResponseException, int httpPort, int httpsPort, KeyStore keyStore) {
        this(getDefaultSchemeRegistry(fixNoHttpResponseException, httpPort, httpsPort, keyStore));
    }

    public AsyncHttpClient(SchemeRegistry schemeRegistry) {
        BasicHttpParams httpParams = new BasicHttpParams();
        // This is how long a request waits for a free pooled connection, apart from the connect
        // timeout below.
        ConnManagerParams.setTimeout(httpParams, DEFAULT_TIMEOUT);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(DEFAULT_MAX_CONNECTIONS));
        ConnManagerParams.setMaxTotalConnections(httpParams, DEFAULT_MAX_CONNECTIONS);
        HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_TIMEOUT);
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        // One context is reused by every request on the pool threads, hence the synchronized
        // wrapper.
        httpContext = new SyncBasicHttpContext(new BasicHttpContext());
        httpClient = new DefaultHttpClient(cm, httpParams);
        // Zero retries, and no retry of requests that were already sent.
        httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
    }

    /**
     * https 的证书校验：有自定义 keyStore 时只信任其中的证书；否则 fixNoHttpResponseException 为 true 时
     * 不校验证书和主机名；都没有时用系统默认。
     */
    private static SchemeRegistry getDefaultSchemeRegistry(boolean fixNoHttpResponseException, int httpPort,
            int httpsPort, KeyStore keyStore) {
        SocketFactory sslSocketFactory;
        if (keyStore != null) {
            try {
                // A key store that cannot build the factory fails construction at once with
                // IllegalArgumentException instead of falling back to another factory.
                sslSocketFactory = new SSLSocketFactory(keyStore);
            } catch (Exception e) {
                throw new IllegalArgumentException("can not use the custom keystore", e);
            }
        } else if (fixNoHttpResponseException) {
            DebugConfig.Log.d(TAG, "fixNoHttpResponseException: SSL certificates are not verified");
            // Reached only when no key store is given; the debug line prints only in debug mode.
            sslSocketFactory = new TrustAllSocketFactory();
        } else {
            sslSocketFactory = SSLSocketFactory.getSocketFactory();
        }
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Both schemes take their ports from the arguments; the two shortest constructors pass 80
        // and 443.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), httpPort));
        schemeRegistry.register(new Scheme("https", sslSocketFactory, httpsPort));
        return schemeRegistry;
    }

    public void setThreadPool(IExecutorPolicy executorPolicy) {
        this.executorPolicy = executorPolicy;
    }

    /**
     * Writes into the client's live params, so the values hold for connections opened after the
     * call; connectionTimeout sets both the pool wait and the connect timeout.
     */
    public void setTimeout(int connectionTimeout, int socketTimeout) {
        HttpParams httpParams = httpClient.getParams();
        ConnManagerParams.setTimeout(httpParams, connectionTimeout);
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
    }

    /**
     * Interceptors are added in list order after any added before; a null list throws
     * NullPointerException.
     */
    public void addRequestInterceptor(List<HttpRequestInterceptor> interceptors) {
        for (HttpRequestInterceptor interceptor : interceptors) {
            httpClient.addRequestInterceptor(interceptor);
        }
    }

    public void addResponseInterceptor(List<HttpResponseInterceptor> interceptors) {
        for (HttpResponseInterceptor interceptor : interceptors) {
            httpClient.addResponseInterceptor(interceptor);
        }
    }

    public RequestHandle get(ResponseHandlerInterface responseHandler, IGenerateHttpUriRequest iGenerateHttpUriRequest) {
        return sendRequest(httpClient, httpContext, iGenerateHttpUriRequest, responseHandler);
    }

    public RequestHandle post(IGenerateHttpUriRequest iGenerateHttpUriRequest, ResponseHandlerInterface responseHandler) {
        return sendRequest(httpClient, httpContext, iGenerateHttpUriRequest, responseHandler);
    }

    /**
     * 把请求交给线程池；未设置线程池策略时用默认策略
     */
    protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext,
            IGenerateHttpUriRequest iGenerateHttpUriRequest, ResponseHandlerInterface responseHandler) {
        // Checked up front, so the error is thrown on the caller's thread and not inside the pool.
        if (iGenerateHttpUriRequest == null || responseHandler == null) {
            throw new IllegalArgumentException("request generator and response handler must not be null");
        }
        // A synchronous handler would run its callbacks on the pool thread, so it is refused here.
        if (responseHandler.getUseSynchronousMode()) {
            throw new IllegalArgumentException("synchronous response handler used in AsyncHttpClient, use SyncHttpClient");
        }
        // The handler's log lines show whatever getHost returns.
        responseHandler.setRequestUrl(iGenerateHttpUriRequest.getHost());
        AsyncHttpRequest request = newAsyncHttpRequest(client, httpContext, iGenerateHttpUriRequest, responseHandler);
        request.initLogInfo();
        // Locking the client means concurrent first sends create only one default policy.
        synchronized (this) {
            if (executorPolicy == null) {
                executorPolicy = new IExecutorPolicyImp();
            }
        }
        // The Future returned by submit is handed back to the request, which the RequestHandle
        // then wraps.
        request.setSubmit(executorPolicy.getExecutor(request).submit(request));
        return new RequestHandle(request);
    }

    protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
            IGenerateHttpUriRequest iGenerateHttpUriRequest, ResponseHandlerInterface responseHandler) {
        // Protected hook for subclasses; handlers that extend AsyncHttpResponseHandler are linked
        // to their request so getAsyncHttpRequest returns it, other ResponseHandlerInterface types
        // are not.
        AsyncHttpRequest request = new AsyncHttpRequest(client, httpContext, iGenerateHttpUriRequest, responseHandler);
        if (responseHandler instanceof AsyncHttpResponseHandler) {
            ((AsyncHttpResponseHandler) responseHandler).setAsyncHttpRequest(request);
        }
        return request;
    }

    /**
     * 不校验证书和主机名的 https 连接
     */
    private static class TrustAllSocketFactory implements LayeredSocketFactory {
        /**
         * TLS factory whose only trust manager accepts any server chain; host names are not
         * compared either.
         */
        private final javax.net.ssl.SSLSocketFactory mFactory;

        TrustAllSocketFactory() {
            TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{trustAll}, new SecureRandom());
                mFactory = context.getSocketFactory();
            } catch (Exception e) {
                // Construction fails if a TLS context cannot be made, and getDefaultSchemeRegistry
                // fails with it.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Socket createSocket() throws IOException {
            return mFactory.createSocket();
        }

        @Override
        public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
                HttpParams params) throws IOException {
            // A socket passed in is reused; otherwise a new unconnected one comes from the TLS
            // factory.
            Socket socket = sock != null ? sock : createSocket();
            if (localAddress != null || localPort > 0) {
                // Binds only when a local address or port is asked for; a negative port becomes 0,
                // which means any free port.
                socket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
            }
            // The connect and read timeouts come from the params passed for this one connection.
            socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
            socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            // Doing the handshake here makes TLS errors show up while connecting, not on the first
            // write.
            if (socket instanceof SSLSocket) {
                ((SSLSocket) socket).startHandshake();
            }
            return socket;
        }

        @Override
        public boolean isSecure(Socket sock) {
            return true;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over a socket that is already connected, as the layered interface
            // requires.
            return mFactory.createSocket(socket, host, port, autoClose);
        }
    }
}
