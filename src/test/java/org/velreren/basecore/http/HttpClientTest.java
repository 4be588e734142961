/*
 * Robolectric tests of the HTTP client layer against a mock server. They cover HTTPS trust with a
 * self-signed certificate, the synchronous client's threading, the executor policy that queues
 * pingback-style hosts by priority band, and RetryHandler's rules. Generator builds the GETs,
 * records when it runs and can block on a latch. That lets the priority test keep workers busy and
 * read the real execution order.
 */
package org.velreren.basecore.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.apache.http.Header;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest extends NetTestBase {

    @Test
    public void httpsTrustsTheAppsOwnCaOrSkipsVerificationWithTheFix() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        // Only two bodies are queued, because the first request fails in the handshake and never
        // takes a response from the server's queue.
        enqueue("{\"name\":\"own ca\"}", "{\"name\":\"fixed\"}");
        String url = "https://127.0.0.1:" + server.getPort() + "/secure";

        // With no extra configuration the certificate is not trusted, and the result is an
        // SSLException.
        assertTrue(Rec.of(url).get().result instanceof SSLException);

        Rec<Pojo> ownCa = Rec.of(url);
        // A keystore built from the certificate's PEM makes the same URL succeed.
        ownCa.setCustomKeystore(HttpManager.generateKeystore(
                new ByteArrayInputStream(certificate.certificatePem().getBytes("UTF-8"))));
        assertEquals("own ca", ownCa.get().name());

        Rec<Pojo> fixed = Rec.of(url);
        fixed.setFixNoHttpResponseException(true);
        assertEquals("fixed", fixed.get().name());
    }

    @Test
    public void syncClientRunsRequestAndCallbacksOnTheCallingThread() {
        enqueue("sync body");
        final List<Object> calls = new ArrayList<Object>();
        // onStart and onSuccess both run on the test thread before get returns, so the list is
        // complete without any waiting.
        new SyncHttpClient().get(new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                calls.add(Thread.currentThread());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                calls.add(Thread.currentThread());
                calls.add(statusCode + " " + new String(responseBody));
            }
        }, new Generator(url("/sync"), null, null));
        assertEquals(Arrays.<Object>asList(Thread.currentThread(), Thread.currentThread(), "200 sync body"), calls);

        // 没有 handler 的请求也照发一次
        enqueue("no handler");
        AsyncHttpRequest noHandler = new AsyncHttpRequest(new DefaultHttpClient(), null,
                new Generator(url("/no-handler"), null, null), null);
        noHandler.initLogInfo();
        noHandler.call();
        assertEquals(2, server.getRequestCount());
    }

    /** Builds a GET for its host; records the host and waits on a gate first when given them. */
    static class Generator implements AsyncHttpClient.IGenerateHttpUriRequest {
        final String host;
        final List<String> runOrder;
        final CountDownLatch gate;

        Generator(String host, List<String> runOrder, CountDownLatch gate) {
            this.host = host;
            this.runOrder = runOrder;
            this.gate = gate;
        }

        @Override
        public HttpUriRequest generateHttpUriRequest() {
            // The host is recorded when the request is built on a worker thread, so runOrder
            // reflects the order of execution, not of submission.
            if (runOrder != null) {
                runOrder.add(host);
            }
            try {
                // Blocks the worker until the latch opens. An interrupt ends the wait early, and
                // the GET is still built.
                if (gate != null) {
                    gate.await();
                }
            } catch (InterruptedException ignored) {
            }
            return new HttpGet(host);
        }

        @Override
        public String getHost() {
            return host;
        }

        @Override
        public int getMaxRetries() {
            // No retries, so each task makes a single attempt.
            return 0;
        }

        @Override
        public int getRetryInterval() {
            return 0;
        }
    }

    private static AsyncHttpRequest task(String host, List<String> runOrder, CountDownLatch gate) {
        // Client and handler are null; the tests only look at when each task's Generator runs.
        AsyncHttpRequest request = new AsyncHttpRequest(null, null, new Generator(host, runOrder, gate), null);
        request.initLogInfo();
        return request;
    }

    @Test
    public void pingbackHostsShareASmallPoolWhereQueuedRequestsRunByPriorityBand() throws Exception {
        IExecutorPolicyImp policy = new IExecutorPolicyImp();
        final List<String> runOrder = Collections.synchronizedList(new ArrayList<String>());
        CountDownLatch firstGate = new CountDownLatch(1);
        CountDownLatch otherGates = new CountDownLatch(1);
        // The blocker holds one worker until firstGate opens.
        AsyncHttpRequest blocker = task("http://msg.pingback.example/block", null, firstGate);
        ExecutorService pingbackPool = policy.getExecutor(blocker);
        // Pingback hosts get a pool separate from the one other hosts use.
        assertNotSame(pingbackPool, policy.getExecutor(task("http://other.example/", null, null)));
        pingbackPool.submit(blocker);
        // Together with the blocker, CPU_COUNT blocked tasks are submitted, so the four requests
        // below wait in the queue and their order is chosen by priority.
        for (int i = 1; i < HttpManager.CPU_COUNT; i++) {
            pingbackPool.submit(task("http://msg.pingback.example/block", null, otherGates));
        }

        AsyncHttpRequest low = task("http://l.rcd.example/low", runOrder, null);
        low.setPriority(AsyncHttpRequest.PRIORITY_LOW);
        AsyncHttpRequest normal = task("http://nl.rcd.example/normal", runOrder, null);
        // This host is put in the high band; the other three get the normal band unless set low.
        AsyncHttpRequest high = task("http://irs01.com/high", runOrder, null);
        AsyncHttpRequest laterNormal = task("http://mbdlog.example/later", runOrder, null);
        for (AsyncHttpRequest request : Arrays.asList(low, normal, high, laterNormal)) {
            ExecutorService pool = policy.getExecutor(request);
            assertSame(pingbackPool, pool);
            request.setSubmit(pool.submit(request));
        }
        // Within the normal band the later submission gets the larger value.
        assertTrue(high.getPriority() >= AsyncHttpRequest.PRIORITY_HIGH_RANGE.first);
        assertTrue(normal.getPriority() >= AsyncHttpRequest.PRIORITY_NORMAL_RANGE.first
                && normal.getPriority() < laterNormal.getPriority()
                && laterNormal.getPriority() <= AsyncHttpRequest.PRIORITY_NORMAL_RANGE.second);
        assertTrue(low.getPriority() <= AsyncHttpRequest.PRIORITY_LOW_RANGE.second);

        // Opening firstGate frees one worker, which takes the queued tasks one after another: high
        // first, then the normal pair with the later one ahead, then low.
        firstGate.countDown();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return runOrder.size() == 4;
            }
        });
        // Releases the remaining blockers so no worker stays parked after the test.
        otherGates.countDown();
        assertEquals(Arrays.asList("http://irs01.com/high", "http://mbdlog.example/later",
                "http://nl.rcd.example/normal", "http://l.rcd.example/low"), runOrder);
    }

    @Test
    public void retryRulesListsAndCount() {
        // The arguments are the exception, the execution count, the retry limit and a last value
        // of 0. With count 1 and limit 1, a dropped response, a connect failure and an unlisted
        // IOException are all retried.
        assertTrue(RetryHandler.retryRequest(new NoHttpResponseException("dropped"), 1, 1, 0));
        assertTrue(RetryHandler.retryRequest(new ConnectException("failover"), 1, 1, 0));
        assertTrue(RetryHandler.retryRequest(new IOException("in no list"), 1, 1, 0));
        // An SSL handshake failure is refused even with a limit of 3, and a count of 2 against a
        // limit of 1 is refused as well.
        assertFalse(RetryHandler.retryRequest(new SSLHandshakeException("blacklisted"), 1, 3, 0));
        assertFalse(RetryHandler.retryRequest(new SocketException("too many"), 2, 1, 0));
        // With the thread's interrupt flag set, the retry is refused.
        Thread.currentThread().interrupt();
        assertFalse(RetryHandler.retryRequest(new IOException("interrupted wait"), 1, 1, 0));
    }
}
