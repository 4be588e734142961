/*
 * Runs one HTTP exchange as a prioritised callable: call() first offers a cached body through
 * getDataFromLocal and, only when that declines, builds the request from the
 * IGenerateHttpUriRequest and sends it through makeRequestWithRetries and makeRequest. Start,
 * retry, failure, finish and cancel events go to the ResponseHandlerInterface. Cancellation is a
 * volatile flag that cancel may set from any thread, and each isCancelled check is also where the
 * single cancel message gets sent. getPriority gives each request the next number from a counter
 * shared by its priority band. initLogInfo must run before call, because the trace logging in call
 * and makeRequest reads mLogInfo.
 */
package org.velreren.basecore.http;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.velreren.basecore.debug.DebugConfig;
import org.velreren.basecore.filedownload.PriorityFutureTask;
import org.velreren.basecore.utils.NetWorkTypeUtils;
import org.velreren.basecore.utils.StringUtils;
import org.velreren.basecore.utils.TimeRecorder2;

public class AsyncHttpRequest implements PriorityFutureTask.PriorityCallable {
    private static final String TAG = "AsyncHttpRequest";
    private final AbstractHttpClient client;
    private final HttpContext context;
    /**
     * Built inside call, so it stays null until then; cancel checks for null before aborting it.
     */
    private HttpUriRequest httpUriRequest;
    private final AsyncHttpClient.IGenerateHttpUriRequest iGenerateHttpUriRequest;
    private final ResponseHandlerInterface responseHandler;
    /**
     * Count of failed attempts, raised by makeRequestWithRetries and passed to makeRequest to tag
     * the URI of the next try.
     */
    private int executionCount;
    /**
     * Volatile because cancel writes it from another thread while call runs.
     */
    private volatile boolean isCancelled;
    /**
     * Guarded by the lock in sendCancelNotification so the cancel message goes out at most once.
     */
    private boolean cancelIsNotified;
    private boolean isFinished;
    /**
     * Makes onPreProcessRequest run only once even if call is invoked again.
     */
    private boolean isRequestPreProcessed;

    /**
     * Band chosen by setPriority; getPriority recognises only the exact PRIORITY_LOW,
     * PRIORITY_NORMAL and PRIORITY_HIGH values.
     */
    private int mPriority = PRIORITY_NORMAL;
    /**
     * Stays -1 until getPriority assigns a number from the band counter, and is never reassigned
     * afterwards.
     */
    private int mInternalPriority = -1;

    /**
     * Three contiguous, non-overlapping bands: each starts one above the previous band's end, and
     * the high band ends at Integer.MAX_VALUE.
     */
    public static final Pair<Integer, Integer> PRIORITY_LOW_RANGE = new Pair<Integer, Integer>(0,
	    715827882);
    public static final Pair<Integer, Integer> PRIORITY_NORMAL_RANGE = new Pair<Integer, Integer>(
	    PRIORITY_LOW_RANGE.second + 1, 1431655764);
    public static final Pair<Integer, Integer> PRIORITY_HIGH_RANGE = new Pair<Integer, Integer>(
	    PRIORITY_NORMAL_RANGE.second + 1, Integer.MAX_VALUE);

    protected static final int PRIORITY_LOW = PRIORITY_LOW_RANGE.first;
    protected static final int PRIORITY_NORMAL = PRIORITY_NORMAL_RANGE.first;
    protected static final int PRIORITY_HIGH = PRIORITY_HIGH_RANGE.first;

    /**
     * Next internal priority to hand out in each band, shared by all instances.
     */
    private static final AtomicInteger PRIORITY_LOW_CURRENT = new AtomicInteger(PRIORITY_LOW);
    private static final AtomicInteger PRIORITY_NORMAL_CURRENT = new AtomicInteger(PRIORITY_NORMAL);
    private static final AtomicInteger PRIORITY_HIGH_CURRENT = new AtomicInteger(PRIORITY_HIGH);

    public void onPreProcessRequest(AsyncHttpRequest request) {
    }

    public void onPostProcessRequest(AsyncHttpRequest request) {
    }

    /**
     * A cancel check comes before every stage, so a cancelled request gets no finish message, no
     * post-process hook and never sets isFinished. Errors from building or sending the request are
     * reported as a failure with status 0 and are not thrown; the return value is always null.
     */
    public Object call() {
	getLogInfo("execute to run:");
	if (isCancelled()) {
	    return null;
	}
	if (!isRequestPreProcessed) {
	    isRequestPreProcessed = true;
	    onPreProcessRequest(this);
	}
	if (isCancelled()) {
	    return null;
	}
	if (responseHandler != null) {
	    responseHandler.sendStartMessage();
	}
	if (isCancelled()) {
	    return null;
	}
	// When the cache answers, the network part is skipped, but the finish message and post-process
	// hook still run.
	if (getDataFromLocal() == false) {
	    try {
		httpUriRequest = iGenerateHttpUriRequest.generateHttpUriRequest();
		makeRequestWithRetries();
	    } catch (Throwable t) {
		// A failure on a cancelled request is only logged, never passed to the handler.
		if (!isCancelled() && responseHandler != null) {
		    responseHandler.sendFailureMessage(0, null, null, t);
		} else {
		    Log.e("AsyncHttpRequest", "makeRequestWithRetries returned error, but handler is null", t);
		}
	    }
	}
	if (isCancelled()) {
	    return null;
	}
	if (responseHandler != null) {
	    responseHandler.sendFinishMessage();
	}
	if (isCancelled()) {
	    return null;
	}
	onPostProcessRequest(this);
	isFinished = true;
	return null;
    }

    /**
     * Returns true when the handler has already been given a body from HttpDataCache, so that no
     * network request is needed. Example with cacheTimeout 60 and an allowed timestamp: an entry
     * 30 s old is fresh and served; at 120 s old with a network it is stale and fetched again,
     * unless fetchingStrategy is 1.
     */
    private boolean getDataFromLocal() {
	if (null == responseHandler) {
	    return false;
	}

	String cacheKey;
	long cacheTimeout = responseHandler.getCacheTimeout();
	int fetchingStrategy = responseHandler.getFetchingStrategy();
	Context androidContext = responseHandler.getAndroidContext();
	// The cache is consulted only when a timeout is set or strategy 1 is requested, and also a
	// context and a non-empty key exist.
	if (((cacheTimeout > 0) || (fetchingStrategy == 1)) && androidContext != null
		&& !TextUtils.isEmpty(cacheKey = responseHandler.getCacheKey())) {
	    DebugConfig.Log.d(HttpDataCache.TAG, "read cacheKey: " + cacheKey);

	    long cacheTimestamp = HttpDataCache.getCacheTimestamp(androidContext, cacheKey);
	    DebugConfig.Log.d(HttpDataCache.TAG, "read previous cache time: " + cacheTimestamp);

	    long interval = System.currentTimeMillis() - cacheTimestamp;
	    DebugConfig.Log.d(HttpDataCache.TAG, "read interval in seconds:" + interval / 1000);

	    // Stale means old enough and either never stored or a network is present; with no network
	    // a stored entry counts as fresh however old. An entry below the global cutoff in
	    // cloudAllow is always stale.
	    if (((interval / 1000 >= cacheTimeout)
		    && (cacheTimestamp <= 0 || (null != NetWorkTypeUtils.getAvailableNetWorkInfo(androidContext))))
		    || !HttpDataCache.cloudAllow(cacheTimestamp)) {
		// Strategy 1 serves whatever is stored even when stale; with no timestamp ret stays null,
		// null is sent, and true is still returned. With any other strategy, a stale entry falls
		// through to return false.
		if (fetchingStrategy == 1 && HttpDataCache.cloudAllow(cacheTimestamp)) {
		    byte[] ret = null;
		    if (cacheTimestamp > 0) {
			ret = HttpDataCache.getCacheData(androidContext, cacheKey);
		    }
		    DebugConfig.Log.d(HttpDataCache.TAG, "read using cache forced:");
		    responseHandler.sendStringMessage(ret, cacheTimestamp);
		    return true;
		}
	    } else {
		// A fresh entry missing from both memory and disk falls through to return false, so the
		// network is used.
		byte[] ret = HttpDataCache.getCacheData(androidContext, cacheKey);
		if (ret != null) {
		    DebugConfig.Log.d(HttpDataCache.TAG, "read using cache:");
		    responseHandler.sendStringMessage(ret, cacheTimestamp);
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * Sends one attempt and passes the response to the handler; a non-IO exception from the client
     * or handler is rewrapped as IOException so the retry loop catches it.
     */
    private void makeRequest(int executionCount) throws IOException {
	if (isCancelled()) {
	    return;
	} else if (httpUriRequest.getURI().getScheme() == null) {
	    throw new MalformedURLException("No valid URI scheme was provided");
	}

	String tag = TimeRecorder2.getTagByUrl(httpUriRequest.getURI().toString());
	if (!StringUtils.isEmpty(tag)) {
	    TimeRecorder2.onTaskEnd(tag + "-PreExecute", "cqx_ref_stat");
	    TimeRecorder2.onTaskStart(tag + "-Execute", "cqx_ref_stat");
	}

	HttpParams httpParams = client.getParams();
	long connectTimeout1 = ConnManagerParams.getTimeout(httpParams);
	long connectTimeout2 = HttpConnectionParams.getConnectionTimeout(httpParams);
	long socketTimeout = HttpConnectionParams.getSoTimeout(httpParams);
	DebugConfig.Log.d("kangle", "id " + mLogInfo.id + " connectTimeout1:" + connectTimeout1 + " connectTimeout2:"
		+ connectTimeout2 + " socketTimeout:" + socketTimeout);
	// executionCount + 1 makes req_times 1 on the first try and 2 on the first retry; req_sn is
	// the current time in milliseconds, so it differs on each try.
	if (responseHandler != null && responseHandler.shouldAppendAnyParams() && (httpUriRequest instanceof HttpRequestBase)) {
	    ((HttpRequestBase) httpUriRequest).setURI(modifyUri(httpUriRequest.getURI(), executionCount + 1));
	    DebugConfig.Log.d(TAG, "modifyUri: " + httpUriRequest.getURI().toString());
	}

	getLogInfo("httpclient execute:");
	HttpResponse response = null;
	try {
	    response = client.execute(httpUriRequest, context);
	} catch (Exception e) {
	    DebugConfig.Log.d("traceTime", "------------------------------:" + e);
	    if (e instanceof IOException) {
		throw (IOException) e;
	    } else {
		throw new IOException(
			"Exception occurred while HttpClient.execute(HttpUriRequest request, HttpContext context) ", e);
	    }
	} finally {
	    getLogInfo("httpclient execute:");
	}
	if (!StringUtils.isEmpty(tag)) {
	    TimeRecorder2.onTaskEnd(tag + "-Execute", "cqx_ref_stat");
	    TimeRecorder2.onTaskStart(tag + "-HttpBack", "cqx_ref_stat");
	}
	if (isCancelled()) {
	    return;
	}
	if (responseHandler == null) {
	    // Nobody reads the body, so the connection is given back here.
	    httpUriRequest.abort();
	    return;
	}
	responseHandler.onPreProcessResponse(responseHandler, response);
	if (isCancelled()) {
	    return;
	}
	// The final step in the request chain is to notify the handler so it
	// can do user-level
	// callbacks at the overridden responseHandler methods

	getLogInfo("httpclient sendResponseMessage:");
	try {
	    // When the handler returns true, the request is aborted after the response has been
	    // handled.
	    if (responseHandler.sendResponseMessage(response)) {
		DebugConfig.Log.d("kangle", "request.abort");
		httpUriRequest.abort();
	    }
	} catch (Exception e) {
	    DebugConfig.Log.d("traceTime", "------------------------------:" + e);
	    if (e instanceof IOException) {
		throw (IOException) e;
	    } else {
		throw new IOException("Exception occurred while sendResponseMessage(HttpResponse response) ", e);
	    }
	} finally {
	    getLogInfo("httpclient sendResponseMessage:");
	}
	if (isCancelled()) {
	    return;
	}
	responseHandler.onPostProcessResponse(responseHandler, response);
    }

    /**
     * Adds req_times and req_sn, in that order, to the query string of the URI it is given.
     */
    private URI modifyUri(URI uri, int executionCount) {
	LinkedHashMap<String, String> parameterMap = new LinkedHashMap<String, String>();
	parameterMap.put("req_times", String.valueOf(executionCount));
	parameterMap.put("req_sn", String.valueOf(System.currentTimeMillis()));
	return URI.create(StringUtils.appendOrReplaceUrlParameter(uri.toString(), parameterMap));
    }

    /**
     * Loops until one attempt succeeds, RetryHandler refuses, or the request is cancelled, and
     * then throws the last cause to call, which reports it as a failure.
     */
    private void makeRequestWithRetries() throws IOException {
	boolean retry = true;
	IOException cause = null;
	try {
	    while (retry && !isCancelled()) {
		try {
		    makeRequest(executionCount);
		    return;
		} catch (UnknownHostException e) {
		    cause = new IOException("UnknownHostException exception: " + e.getMessage());
		    // Short-circuit: while executionCount is 0 the counter is not incremented and retry is
		    // false, so an unknown host on the first attempt ends the loop at once.
		    retry = (executionCount > 0)
			    && RetryHandler.retryRequest(cause, ++executionCount,
				    iGenerateHttpUriRequest.getMaxRetries(), iGenerateHttpUriRequest.getRetryInterval());
		} catch (NullPointerException e) {
		    cause = new IOException("NPE in HttpClient: " + e.getMessage());
		    retry = RetryHandler.retryRequest(cause, ++executionCount,
			    iGenerateHttpUriRequest.getMaxRetries(), iGenerateHttpUriRequest.getRetryInterval());
		} catch (IOException e) {
		    if (isCancelled()) {
			// Eating exception, as the request was cancelled
			return;
		    }
		    cause = e;
		    retry = RetryHandler.retryRequest(cause, ++executionCount,
			    iGenerateHttpUriRequest.getMaxRetries(), iGenerateHttpUriRequest.getRetryInterval());
		}
		// The retry message carries the new count, e.g. 1 after the first failure.
		if (retry && (responseHandler != null)) {
		    responseHandler.sendRetryMessage(executionCount);
		}
	    }
	} catch (Exception e) {
	    // catch anything at this stage
	    Log.e(TAG, "Unhandled exception origin cause", e);
	    cause = new IOException("Unhandled exception: " + e.getMessage());
	}

	throw cause;
    }

    /**
     * Reading the flag has a side effect: the first true result also sends the cancel message
     * unless the request has finished.
     */
    public boolean isCancelled() {
	if (isCancelled) {
	    sendCancelNotification();
	}
	return isCancelled;
    }

    private synchronized void sendCancelNotification() {
	if (!isFinished && isCancelled && !cancelIsNotified) {
	    cancelIsNotified = true;
	    if (responseHandler != null)
		responseHandler.sendCancelMessage();
	}
    }

    public boolean isDone() {
	return isCancelled() || isFinished;
    }

    private Future<?> submit;

    /**
     * Sets the flag, cancels the Future given to setSubmit and, if asked, aborts the live
     * connection; the flag is what stops call at its next check.
     */
    public boolean cancel(final boolean mayInterruptIfRunning, boolean tryDisconnectNet) {
	isCancelled = true;
	if (submit != null) {
	    submit.cancel(mayInterruptIfRunning);
	}
	// httpUriRequest may be null. e.g,
	// httpUriRequest=iGenerateHttpUriRequest.generateHttpUriRequest();
	// not be called in call();
	if (tryDisconnectNet) {
	    Runnable r = new Runnable() {
		public void run() {
		    try {
			if (httpUriRequest != null) {
			    httpUriRequest.abort();
			}
			DebugConfig.Log.d(AsyncHttpRequest.class.getName(), "cancel, request.abort: ");
		    } catch (Exception e) {
			if (DebugConfig.isDebug()) {
			    e.printStackTrace();
			    throw new RuntimeException(e);
			}
		    }
		}
	    };
	    // On the main thread the abort runs on a new thread so the caller does not wait on it; on
	    // any other thread it runs inline.
	    if (Looper.myLooper() == Looper.getMainLooper()) {
		// main looper
		new Thread(r).start();
	    } else {
		// background looper
		r.run();
	    }
	}
	// Always true here, and this call also sends the cancel message if the request has not
	// finished.
	return isCancelled();
    }

    @Override
    public int getPriority() {
	// Example: the first two normal requests get PRIORITY_NORMAL_RANGE.first and that value + 1.
	// An mPriority that matches no band constant leaves -1.
	if (mInternalPriority == -1) {
	    if (mPriority == PRIORITY_LOW) {
		synchronized (PRIORITY_LOW_CURRENT) {
		    // The counter resets to the band start once it reaches the band end, so it never
		    // reaches the next band; in the high band this reset comes before Integer.MAX_VALUE
		    // would be incremented.
		    if (PRIORITY_LOW_CURRENT.get() == PRIORITY_LOW_RANGE.second) {
			PRIORITY_LOW_CURRENT.set(PRIORITY_LOW_RANGE.first);
		    }
		    mInternalPriority = PRIORITY_LOW_CURRENT.getAndIncrement();
		}
	    } else if (mPriority == PRIORITY_NORMAL) {
		synchronized (PRIORITY_NORMAL_CURRENT) {
		    if (PRIORITY_NORMAL_CURRENT.get() == PRIORITY_NORMAL_RANGE.second) {
			PRIORITY_NORMAL_CURRENT.set(PRIORITY_NORMAL_RANGE.first);
		    }
		    mInternalPriority = PRIORITY_NORMAL_CURRENT.getAndIncrement();
		}
	    } else if (mPriority == PRIORITY_HIGH) {
		synchronized (PRIORITY_HIGH_CURRENT) {
		    if (PRIORITY_HIGH_CURRENT.get() == PRIORITY_HIGH_RANGE.second) {
			PRIORITY_HIGH_CURRENT.set(PRIORITY_HIGH_RANGE.first);
		    }
		    mInternalPriority = PRIORITY_HIGH_CURRENT.getAndIncrement();
		}
	    }
	}
	return mInternalPriority;
    }

    /**
     * Must be called before call; the id comes from a static counter and the suffix is the request
     * host.
     */
    public void initLogInfo() {
	mLogInfo = new LogInfo(++requestCounter, "", iGenerateHttpUriRequest.getHost());
	getLogInfo("task add to completed");
    }

    private static int requestCounter = 0;

    private LogInfo mLogInfo;

    private static class LogInfo {
	public int id;
	private final String prefix;
	private final String suffix;

	public LogInfo(int id, String prefix, String suffix) {
	    this.id = id;
	    this.prefix = prefix;
	    this.suffix = suffix;
	}
    }

    /**
     * Despite its name this returns nothing; it writes a trace line tagged with the request id and
     * host.
     */
    public void getLogInfo(String event, String message) {
	DebugConfig.Log.traceTime(mLogInfo.id, event, "", mLogInfo.suffix, message);
    }

    public void getLogInfo(String event) {
	getLogInfo(event, null);
    }

    public void setSubmit(Future<?> submit) {
	this.submit = submit;
    }

    /**
     * Prefix match on the host, not the full URL; a null host never matches.
     */
    public boolean matchUrl(String pingbackUrlPattern) {
	String host = iGenerateHttpUriRequest.getHost();
	boolean ret = host != null && host.startsWith(pingbackUrlPattern);
	if (DebugConfig.isDebug()) {
	    DebugConfig.Log.d("matchUrl", host + " match " + pingbackUrlPattern + " " + ret);
	}
	return ret;
    }

    public AsyncHttpRequest(AbstractHttpClient client, HttpContext context,
	    AsyncHttpClient.IGenerateHttpUriRequest iGenerateHttpUriRequest,
	    ResponseHandlerInterface responseHandler) {
	this.client = client;
	this.context = context;
	this.iGenerateHttpUriRequest = iGenerateHttpUriRequest;
	this.responseHandler = responseHandler;
    }

    /**
     * Has an effect only before the first getPriority call, which fixes mInternalPriority.
     */
    public void setPriority(int priority) {
	this.mPriority = priority;
    }
}
