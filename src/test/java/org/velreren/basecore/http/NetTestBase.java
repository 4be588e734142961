package org.velreren.basecore.http;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** A local server on 127.0.0.1, a recording request and a parser, shared by the network tests. */
abstract class NetTestBase {
    MockWebServer server;

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        // Port 0 lets the OS pick a free port. url reads the chosen port back with getPort, so url
        // is only meaningful after startServer has run.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        HttpDataCache.clearAll(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * MockWebServer serves queued responses in order, one per request, so bodies must be enqueued
     * in the order the test will request them.
     */
    void enqueue(String... bodies) {
        for (String body : bodies) {
            server.enqueue(new MockResponse().setBody(body));
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /** Idles the main looper, where callbacks arrive, until the condition holds (10 s at most). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before any idling, so a condition that already holds returns at
        // once. Otherwise the loop idles and sleeps 5 ms per round until the deadline fails the
        // assertion.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Callbacks posted to the main looper only run when it is idled here. Without this,
            // state would stay null and every wait would time out.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    static class Pojo {
        String name;

        Pojo(String name) {
            this.name = name;
        }
    }

    /** JSON object -> its "name"; JSON array -> "array:length"; plain string -> "string:body"; "bad" is refused. */
    static class PojoParser extends HttpManager.Parser<Pojo> {
        @Override
        public Pojo parse(JSONObject obj) {
            return new Pojo(readString(obj, "name"));
        }

        @Override
        protected Pojo parse(JSONArray result) {
            return new Pojo("array:" + result.length());
        }

        @Override
        protected Pojo parse(String result) {
            return new Pojo("string:" + result);
        }

        @Override
        public boolean isSuccessData(Pojo poJo) {
            // Lets a test feed a body that parses into a Pojo named "bad" but is then judged
            // unsuccessful.
            return !"bad".equals(poJo.name);
        }
    }

    /** Records which of success / failed / canceled ran. */
    static class Rec<T> extends HttpManager.Request<T> {
        /**
         * These fields are volatile because they are written by whichever callback runs and read
         * by the polling loop in await.
         */
        volatile String state;
        volatile int status;
        volatile Object result;

        Rec(String url, HttpManager.Parser<T> parser, Class<T> type) {
            super(RuntimeEnvironment.getApplication(), url, parser, type);
        }

        static Rec<Pojo> of(String url) {
            return new Rec<Pojo>(url, new PojoParser(), Pojo.class);
        }

        @Override
        protected void success(int statusCode, T poJo) {
            status = statusCode;
            result = poJo;
            state = "success";
        }

        @Override
        protected void failed(int statusCode, Object error) {
            status = statusCode;
            result = error;
            state = "failed";
        }

        @Override
        protected void canceled() {
            state = "canceled";
        }

        /**
         * Starts a GET for this request and then blocks until one of success, failed or canceled
         * has set state. await alone serves tests that start the request some other way.
         */
        Rec<T> get() throws Exception {
            HttpManager.getInstance().httpGet(this);
            return await();
        }

        Rec<T> await() throws Exception {
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return state != null;
                }
            });
            return this;
        }

        String name() {
            // The cast assumes the success path with a Pojo result. After failed, result holds the
            // error object instead.
            return ((Pojo) result).name;
        }
    }
}
