/*
 * Robolectric tests of HttpManager against a mock server, reading each outcome from the Rec record
 * of the request. They cover parsing and callback reporting, POST bodies and headers, merging of
 * identical in-flight requests, cancellation, retries with their count in the URL, common URL
 * params and interceptors, debug statistics, and the query string and parser helpers. Responses
 * are queued in the order the requests consume them, so a new request needs its response queued at
 * the matching place.
 */
package org.velreren.basecore.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NoHttpResponseException;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velreren.basecore.debug.DebugConfig;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest extends NetTestBase {

    @Test
    public void getParsesJsonIntoPojoAndReportsToCallback() throws Exception {
        enqueue("{\"name\":\"alice\"}");
        final List<Object> calls = new ArrayList<Object>();
        Rec<Pojo> request = Rec.of(url("/user"));
        HttpManager.getInstance().httpGet(request, new HttpManager.IHttpRequestCallBack() {
            @Override
            public void success(int statusCode, Object resultData) {
                calls.add(resultData);
            }

            @Override
            public void failed(int statusCode, Object throwable) {
                calls.add(throwable);
            }

            @Override
            public void onStatistics(long requestTime, long parseTime) {
                calls.add("statistics");
            }
        });
        // By the time await returns the callback has run: statistics first, then success with the
        // very object stored as the result.
        request.await();
        assertEquals("success", request.state);
        assertEquals(200, request.status);
        assertEquals("alice", request.name());
        assertEquals("statistics", calls.get(0));
        assertSame(request.result, calls.get(1));
    }

    @Test
    public void arrayAndStringBodiesGoToTheirParseFormsAndRefusedPojosFail() throws Exception {
        // Five bodies for the five requests /a to /e, in that order.
        enqueue("[1,2]", "hello", "{\"name\":\"x\"}", "{\"name\":\"bad\"}", "{\"name\":\"x\"}");
        // A JSON array and a non-JSON body go to the parser's array and string forms, reported
        // here as array:count and string:text.
        assertEquals("array:2", Rec.of(url("/a")).get().name());
        assertEquals("string:hello", Rec.of(url("/b")).get().name());
        Rec<Pojo> forced = new Rec<Pojo>(url("/c"), new PojoParser() {
            @Override
            protected boolean forceParseStr() {
                return true;
            }
        }, Pojo.class);
        // forceParseStr sends even a JSON object body to the string form.
        assertEquals("string:{\"name\":\"x\"}", forced.get().name());
        // The parser refuses this body's content, and a refused result counts as failed.
        assertEquals("failed", Rec.of(url("/d")).get().state);
        // A parser for Pojo paired with String as the expected type also fails.
        assertEquals("failed", new Rec(url("/e"), new PojoParser(), String.class).get().state);
        // 不是 Parser 的 IParse：类型对上就算成功
        enqueue("{\"name\":\"plain\"}");
        Rec<Pojo> plain = new Rec<Pojo>(url("/f"), null, Pojo.class);
        plain.setIParse(new HttpManager.IParse<Pojo>() {
            @Override
            public Pojo parse(JSONObject obj) {
                return new Pojo(obj.optString("name"));
            }
        });
        assertEquals("plain", plain.get().name());
    }

    @Test
    public void postSendsFormBytesStreamAndHeaders() throws Exception {
        // Three bodies, for the form, bytes and stream posts.
        enqueue("{\"name\":\"ok\"}", "{}", "{}");
        HttpManager manager = HttpManager.getInstance();
        Rec<Pojo> form = Rec.of(url("/form"));
        // Params are sent url-encoded in insertion order, a space becoming +, which gives
        // q=a+b&n=1.
        form.addParam("q", "a b").addParam("n", "1");
        Hashtable<String, String> headers = new Hashtable<String, String>();
        headers.put("X-Token", "t1");
        form.setRequestHeader(headers);
        // A null callback is allowed; the result is read from the record.
        manager.httpPost(form, null);
        assertEquals("ok", form.await().name());
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        assertEquals("q=a+b&n=1", recorded.getBody().readUtf8());
        assertEquals("t1", recorded.getHeader("X-Token"));

        Rec<Pojo> bytes = Rec.of(url("/bytes"));
        // A byte array is sent as the body unchanged, so 3 bytes reach the server.
        bytes.putBytesForPost(new byte[]{1, 2, 3});
        manager.httpPost(bytes, null);
        bytes.await();
        assertEquals(3, server.takeRequest().getBody().size());

        Rec<Pojo> stream = Rec.of(url("/stream"));
        // A stream body is sent as its content.
        stream.putInputStreamForPost(new ByteArrayInputStream("raw body".getBytes("UTF-8")));
        manager.httpPost(stream, null);
        stream.await();
        assertEquals("raw body", server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void identicalInFlightRequestsMergeAndCancelReachesRequestAndCallback() throws Exception {
        // The 300 ms body delay keeps the first request in flight while the next calls are made,
        // so they are merged into it.
        server.enqueue(new MockResponse().setBody("{\"name\":\"merged\"}").setBodyDelay(300, TimeUnit.MILLISECONDS));
        HttpManager manager = HttpManager.getInstance();
        Rec<Pojo> first = Rec.of(url("/merge"));
        Rec<Pojo> second = Rec.of(url("/merge"));
        Rec<Pojo> third = Rec.of(url("/merge"));
        Rec<Pojo> otherParams = Rec.of(url("/merge"));
        otherParams.addParam("page", "2");
        final Object[] merged = new Object[1];
        RequestHandle handle = manager.httpGet(first);
        // A request equal in URL and params returns the handle of the one in flight instead of
        // starting a new one.
        assertSame(handle, manager.httpGet(second));
        // 带回调的同样请求并入进行中的请求，回调也收到结果
        assertSame(handle, manager.httpGet(third, new HttpManager.IHttpRequestCallBack() {
            @Override
            public void success(int statusCode, Object resultData) {
                merged[0] = resultData;
            }

            @Override
            public void failed(int statusCode, Object throwable) {
            }
        }));
        assertEquals("merged", third.await().name());
        assertSame(third.result, merged[0]);
        // Only third's record is filled. first and second keep a null state, and a single request
        // reached the server.
        assertNull(first.state);
        assertNull(second.state);
        assertEquals(1, server.getRequestCount());

        // The two slow responses keep otherParams and withCallback in flight, if they reach the
        // server, long enough for their cancel to land first.
        server.enqueue(new MockResponse().setBody("{}").setBodyDelay(5, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setBody("{}").setBodyDelay(5, TimeUnit.SECONDS));
        // One extra param makes the request differ, so it gets its own handle.
        assertTrue(handle != manager.httpGet(otherParams));
        // A path fragment is enough to reach the request for /merge with page=2.
        manager.cancelByUrl("/merge");
        assertEquals("canceled", otherParams.await().state);

        final Object[] failure = new Object[2];
        Rec<Pojo> withCallback = Rec.of(url("/callback"));
        RequestHandle callbackHandle = manager.httpGet(withCallback, new HttpManager.IHttpRequestCallBack() {
            @Override
            public void success(int statusCode, Object resultData) {
            }

            @Override
            public void failed(int statusCode, Object throwable) {
                failure[0] = statusCode;
                failure[1] = throwable;
            }
        });
        // Cancelling through the handle marks the record canceled and calls failed with status -1
        // and a FailedByCancelException.
        callbackHandle.cancel(true, true);
        assertEquals("canceled", withCallback.await().state);
        assertEquals(-1, failure[0]);
        assertTrue(failure[1] instanceof HttpManager.FailedByCancelException);
    }

    @Test
    public void retriesCarryTheirNumberAndTheLastFailureIsReported() throws Exception {
        // The first response drops the connection after the request, giving
        // NoHttpResponseException. With retries allowed the request is sent again, and the second
        // send gets the body.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        enqueue("{\"name\":\"second try\"}");
        Rec<Pojo> request = Rec.of(url("/retry"));
        request.setMaxRetriesAndTimeout(2, 10);
        assertEquals("second try", request.get().name());
        // Each send carries its attempt number in req_times, plus a numeric req_sn.
        assertTrue(server.takeRequest().getPath().matches("/retry\\?req_times=1&req_sn=\\d+"));
        assertTrue(server.takeRequest().getPath().matches("/retry\\?req_times=2&req_sn=\\d+"));

        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        // With default settings a single dropped connection is not retried. That adds one request,
        // 3 in all, and the exception becomes the result.
        assertTrue(Rec.of(url("/once")).get().result instanceof NoHttpResponseException);
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void commonParamsInterceptorsAndTimeouts() throws Exception {
        final List<Integer> seenStatus = new ArrayList<Integer>();
        // The handler appends ?common=1 only when the request allows common params. It is static,
        // so finally resets it to null.
        HttpManager.setUrlParamHandler(new HttpManager.UrlParamHandler() {
            @Override
            public String appendCommonParamsToUrl(Context context, String url, boolean shouldAppendAnyParams) {
                return shouldAppendAnyParams ? url + "?common=1" : url;
            }
        });
        HttpManager.addRequestInterceptor(Collections.<HttpRequestInterceptor>singletonList(new HttpRequestInterceptor() {
            @Override
            public void process(HttpRequest request, HttpContext context) {
                request.addHeader("X-Intercepted", "yes");
            }
        }));
        HttpManager.addResponseInterceptor(Collections.<HttpResponseInterceptor>singletonList(new HttpResponseInterceptor() {
            @Override
            public void process(HttpResponse response, HttpContext context) {
                seenStatus.add(response.getStatusLine().getStatusCode());
            }
        }));
        try {
            enqueue("{}", "{}");
            // Bodies for /common and /bare, then one delayed 3 seconds for the timeout case.
            server.enqueue(new MockResponse().setBody("{}").setBodyDelay(3, TimeUnit.SECONDS));
            Rec<Pojo> common = Rec.of(url("/common"));
            common.addParam("k", "a b");
            common.get();
            RecordedRequest recorded = server.takeRequest();
            // Request params follow the common one with &, and the attempt number and req_sn come
            // after them.
            assertTrue(recorded.getPath(), recorded.getPath().startsWith("/common?common=1&k=a+b&req_times=1&req_sn="));
            assertEquals("yes", recorded.getHeader("X-Intercepted"));

            Rec<Pojo> bare = Rec.of(url("/bare"));
            bare.disableAppendCommonParams();
            bare.get();
            recorded = server.takeRequest();
            // With common params disabled the path stays exactly /bare, with no req_times or
            // req_sn either, yet the request interceptor still ran.
            assertEquals("/bare", recorded.getPath());
            assertEquals("yes", recorded.getHeader("X-Intercepted"));
            // The response interceptor saw both 200 responses, in order.
            assertEquals(Arrays.asList(200, 200), seenStatus);

            Rec<Pojo> slow = Rec.of(url("/slow"));
            slow.setTimeout(1000, 1000);
            // A body delayed past the configured timeouts gives SocketTimeoutException as the
            // result.
            assertTrue(slow.get().result instanceof SocketTimeoutException);
        } finally {
            HttpManager.setUrlParamHandler(null);
        }
    }

    @Test
    public void debugStatisticsCountOutcomesAndFailuresPerClassAndUrl() throws Exception {
        HttpManager manager = HttpManager.getInstance();
        // The counters add up across tests, so only the differences from this snapshot are
        // compared.
        String before = manager.dumpStatistic();
        DebugConfig.setIsDebug(true);
        try {
            enqueue("{}");
            server.enqueue(new MockResponse().setResponseCode(404));
            Rec.of(url("/fine")).get();
            Rec.of(url("/missing")).get();
            Rec<Pojo> canceled = Rec.of(url("/never"));
            manager.httpGet(canceled).cancel(true, true);
            canceled.await();
        } finally {
            DebugConfig.setIsDebug(false);
        }
        String after = manager.dumpStatistic();
        // Three requests add 3 to the total, one each to success, cancel and exception. The 404 is
        // the exception, filed under HttpResponseException with its URL.
        assertEquals(count(before, "mTotalCount") + 3, count(after, "mTotalCount"));
        assertEquals(count(before, "mSuccessCount") + 1, count(after, "mSuccessCount"));
        assertEquals(count(before, "mCancelCount") + 1, count(after, "mCancelCount"));
        assertEquals(count(before, "mExceptionCount") + 1, count(after, "mExceptionCount"));
        assertTrue(after, after.contains("Exception class: org.apache.http.client.HttpResponseException\n mCrashCount: 1, mUrl: " + url("/missing")));
    }

    /**
     * Reads the number after the first "name: " in the dump, and fails the test when the name is
     * absent.
     */
    private static int count(String dump, String name) {
        Matcher m = Pattern.compile(name + ": (\\d+)").matcher(dump);
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void rulesForQueryStringParserDefaultsAndHarmlessMistakes() throws Exception {
        HttpManager manager = HttpManager.getInstance();
        // A null request returns a null handle instead of throwing.
        assertNull(manager.httpGet(null));
        assertNull(manager.httpPost(null, null));
        assertNull(manager.httpRawBytes(null));
        // An empty URL ends with a MalformedURLException as the result.
        assertTrue(Rec.of("").get().result instanceof MalformedURLException);

        RequestParams params = new RequestParams();
        assertNull(HttpManager.getUrlWithQueryString(null, params));
        // A space in the URL path becomes %20, and & inside a param value becomes %26 so it cannot
        // split the query.
        assertEquals("http://h/a%20b", HttpManager.getUrlWithQueryString("http://h/a b", params));
        params.put("x", "1&2");
        assertEquals("http://h/p?x=1%262", HttpManager.getUrlWithQueryString("http://h/p", params));
        // An existing query is extended with & rather than a second ?.
        assertEquals("http://h/p?a=0&x=1%262", HttpManager.getUrlWithQueryString("http://h/p?a=0", params));

        PojoParser parser = new PojoParser();
        JSONObject obj = new JSONObject("{\"i\":\"7\",\"s\":null,\"b\":true,\"l\":\"x\"}");
        // readInt converts the string "7". Missing keys give the default, and "x" read as a long
        // gives the default 9.
        assertEquals(7, parser.readInt(obj, "i"));
        assertEquals(5, parser.readInt(obj, "none", 5));
        assertEquals(9L, parser.readLong(obj, "l", 9L));
        // A missing string reads as empty, a null object gives the default "d", and a JSON null
        // read as an object is null.
        assertEquals("", parser.readString(obj, "none"));
        assertEquals("d", parser.readString(null, "s", "d"));
        assertTrue(HttpManager.Parser.readBoolean(obj, "b", false));
        assertNull(parser.readObj(obj, "s"));
    }
}
