/*
 * Runs each request on the calling thread by overriding sendRequest from AsyncHttpClient. The
 * constructors only pass ports and settings up to the parent.
 */
package org.velreren.basecore.http;

import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Client that runs each request synchronously on the calling thread.
 */
public class SyncHttpClient extends AsyncHttpClient {

    /**
     * Uses the standard ports 80 and 443.
     */
    public SyncHttpClient() {
        super(false, 80, 443, null);
    }

    public SyncHttpClient(int httpPort) {
        super(false, httpPort, 443, null);
    }

    public SyncHttpClient(int httpPort, int httpsPort) {
        super(false, httpPort, httpsPort, null);
    }

    public SyncHttpClient(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
        super(fixNoHttpResponseException, httpPort, httpsPort, null);
    }

    public SyncHttpClient(SchemeRegistry schemeRegistry) {
        super(schemeRegistry);
    }

    @Override
    protected RequestHandle sendRequest(DefaultHttpClient client,
                                    HttpContext httpContext, IGenerateHttpUriRequest iGenerateHttpUriRequest
                                  , ResponseHandlerInterface responseHandler)
    {
    	// This must be set before the request is built so the handler works in synchronous mode.
    	responseHandler.setUseSynchronousMode(true);
    	AsyncHttpRequest httpRequest = this.newAsyncHttpRequest(client, httpContext, iGenerateHttpUriRequest, responseHandler);
    	httpRequest.initLogInfo();
    	httpRequest.getLogInfo("execute to run:");
        // call() is invoked directly instead of being handed to an executor, so the work runs on
        // this thread before sendRequest returns.
        httpRequest.call();
        
        // No task was queued, so the returned handle wraps null.
        return new RequestHandle(null);
    }
}
