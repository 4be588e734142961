/*
 * Robolectric tests of the response cache against a mock server. They cover raw byte requests
 * written to their own file, cached JSON served without network until it is stale or older than
 * the global expiry, strategy 1 answering only from the cache, and HttpDataCache's record-level
 * API. The global expiry is static, so noGlobalExpiry resets it after each test.
 */
package org.velreren.basecore.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.velreren.basecore.utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class HttpCacheTest extends NetTestBase {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void noGlobalExpiry() {
        HttpDataCache.setGlobalExpired(0);
    }

    /**
     * A raw request that records its onResult call. done is written last and is volatile, so once
     * the poll sees it the other fields are visible too.
     */
    static class RawRec extends HttpManager.RawBytesRequest {
        volatile boolean done;
        int status;
        byte[] bytes;
        Throwable error;

        RawRec(String host) {
            super(RuntimeEnvironment.getApplication(), host);
        }

        @Override
        protected void onResult(int statusCode, Header[] headers, byte[] response, Throwable error) {
            this.status = statusCode;
            this.bytes = response;
            this.error = error;
            done = true;
        }

        @Override
        protected boolean isSuccessData(byte[] response) {
            // Only non-empty bodies count as success data.
            return response.length > 0;
        }

        RawRec run() throws Exception {
            HttpManager.getInstance().httpRawBytes(this);
            // Waits until onResult has run. done is never reset, so a second run on the same
            // record would return at once.
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return done;
                }
            });
            return this;
        }
    }

    @Test
    public void rawBytesArriveUnparsedAndAcceptedBytesAreCachedToTheirFile() throws Exception {
        // Responses are served in order: raw-1 to the first request, raw-2 to the second and the
        // 500 to the third.
        enqueue("raw-1", "raw-2");
        server.enqueue(new MockResponse().setResponseCode(500));
        String path = new File(context.getCacheDir(), "raw.bin").getPath();
        RawRec raw = new RawRec(url("/raw"));
        raw.setCacheTimeout(true, 60, "raw-key", path);
        raw.run();
        assertEquals(200, raw.status);
        assertNull(raw.error);
        assertEquals("raw-1", new String(raw.bytes, "UTF-8"));
        assertEquals("/raw", server.takeRequest().getPath());
        // The accepted body is also written to the given path, byte for byte.
        assertArrayEquals(raw.bytes, FileUtils.fileToBytes(new File(path)));

        RawRec unwritable = new RawRec(url("/raw2"));
        // raw.bin is now a regular file, so a path beneath it cannot be created. The body still
        // arrives, with the save failure reported as the error.
        unwritable.setCacheTimeout(true, 60, "raw-key-2", path + "/child");
        unwritable.run();
        assertEquals("raw-2", new String(unwritable.bytes, "UTF-8"));
        assertTrue(unwritable.error instanceof HttpManager.RawBytesRequest.SaveCacheFileException);

        RawRec failing = new RawRec(url("/raw3"));
        // No cache settings here; the 500 comes back as the status together with an
        // HttpResponseException.
        failing.run();
        assertEquals(500, failing.status);
        assertTrue(failing.error instanceof HttpResponseException);
    }

    @Test
    public void freshCacheIsServedWithoutNetworkUntilTheGlobalExpiryRefusesIt() throws Exception {
        enqueue("{\"name\":\"net-1\"}", "{\"name\":\"net-2\"}");
        // The first call fills the cache under the key. The second is answered from it with status
        // 0, and the server sees no second request.
        assertEquals("net-1", cached("/cached", "cached-key", 0).get().name());
        Rec<Pojo> second = cached("/cached", "cached-key", 0).get();
        assertEquals("net-1", second.name());
        assertEquals(0, second.status);
        assertEquals(1, server.getRequestCount());

        // Entries written before this time are refused, as cloudAllow shows at the end, so the
        // same key goes to the network and gets net-2.
        HttpDataCache.setGlobalExpired(System.currentTimeMillis() + 1000);
        assertEquals("net-2", cached("/cached", "cached-key", 0).get().name());
    }

    /**
     * Builds a new request on each call; only the cache key links calls to the same entry.
     */
    private Rec<Pojo> cached(String path, String key, int strategy) {
        Rec<Pojo> request = Rec.of(url(path));
        request.setCacheTimeout(true, 60, key);
        request.setStrategy(strategy);
        return request;
    }

    @Test
    public void staleCacheGoesToNetworkExceptWithStrategyOneWhichFailsWithoutARecord() throws Exception {
        long hourAgo = System.currentTimeMillis() - 3600 * 1000;
        // An entry written an hour ago, older than the timeout passed to setCacheTimeout.
        HttpDataCache.setCacheData(context, "{\"name\":\"old\"}", "stale-key", hourAgo);
        enqueue("{\"name\":\"new\"}");
        // Strategy 0 replaces the stale entry with the network result, so the old record is
        // written again before the strategy 1 call.
        assertEquals("new", cached("/stale", "stale-key", 0).get().name());
        HttpDataCache.setCacheData(context, "{\"name\":\"old\"}", "stale-key", hourAgo);
        // Strategy 1 serves even the stale entry. With no entry at all it fails without contacting
        // the server, so only the strategy 0 call reached it.
        assertEquals("old", cached("/stale", "stale-key", 1).get().name());
        assertEquals("failed", cached("/none", "no-such-key", 1).get().state);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void cacheRecordsTimestampsClearingAndExpiry() {
        // The byte form takes an explicit timestamp, which getCacheTimestamp returns. Setting a
        // null string removes the entry, giving timestamp 0 and null data.
        assertTrue(HttpDataCache.setCacheData(context, new byte[]{4, 2}, "k", 1234L, null));
        assertEquals(1234L, HttpDataCache.getCacheTimestamp(context, "k"));
        assertArrayEquals(new byte[]{4, 2}, HttpDataCache.getCacheData(context, "k"));
        HttpDataCache.setCacheData(context, (String) null, "k", 0);
        assertEquals(0, HttpDataCache.getCacheTimestamp(context, "k"));
        assertNull(HttpDataCache.getCacheData(context, "k"));

        HttpDataCache.setCacheData(context, "v", "k2", 99L);
        // clearAll drops every entry, and a null key reads as timestamp 0.
        HttpDataCache.clearAll(context);
        assertEquals(0, HttpDataCache.getCacheTimestamp(context, "k2"));
        assertNull(HttpDataCache.getCacheData(context, "k2"));
        assertEquals(0, HttpDataCache.getCacheTimestamp(context, null));

        // cloudAllow compares a time with the global expiry: a time equal to it passes (100) and
        // one earlier fails (99).
        HttpDataCache.setGlobalExpired(100);
        assertTrue(HttpDataCache.cloudAllow(100));
        assertTrue(!HttpDataCache.cloudAllow(99));
    }
}
