/*
 * Runs KNYNetworkCore.getResponse and KNYHttpServiceInvoker against a JDK HttpServer on a free
 * loopback port. The server records the method, raw query, headers and body of each request into
 * volatile fields, which the test thread reads after the server's handler thread writes them. It
 * answers with the status, extra headers and delay the test has set. Foreground calls pass the
 * application context and backgroundSyncEnabled false. The shared callback stores what it got and
 * releases a one-shot latch that await waits on. After each test the server stops and the
 * KNYGlobalNetworkParams singleton is cleared, so entries from one test do not reach the next.
 */
package com.wellato.sdkcommons.Network.NetworkCore;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.wellato.sdkcommons.Exceptions.NetworkException;
import com.wellato.sdkcommons.Logger.KNYLoggerUtility;
import com.wellato.sdkcommons.Network.KNYGlobalNetworkParams;
import com.wellato.sdkcommons.Network.KNYIntegrityCheckStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The network calls of KNYNetworkCore and KNYHttpServiceInvoker against a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class KNYNetworkCoreTest {
    /**
     * Robolectric's application; it is passed as the "context" option and also used to read
     * started services and the connectivity shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String baseUrl;
    // What the server saw of the last request, and what it answers.
    private volatile String seenMethod;
    private volatile String seenQuery;
    private volatile Map<String, List<String>> seenHeaders;
    private volatile byte[] seenBody;
    /**
     * Counts requests that reached the handler; the query test uses it to show that a rejected
     * call sent nothing.
     */
    private volatile int requestCount;
    /**
     * JUnit makes a new instance for each test, so every test starts with 200;
     * failuresComeWithTheirCodes switches it to 404 and back.
     */
    private volatile int status = 200;
    /**
     * The handler sleeps this long before answering; 1500 ms against a 300 ms connection timeout
     * forces a socket timeout.
     */
    private volatile long delayMillis;
    /**
     * Added to every response; the test thread fills it before sending the request it applies to.
     */
    private final Map<String, String> responseHeaders = new HashMap<>();
    private static final byte[] RESPONSE_BODY = "hello".getBytes(StandardCharsets.UTF_8);

    /**
     * What the callback got.
     */
    private HashMap<String, Object> dictionary;
    private NetworkException error;
    /**
     * Kept so a test can check that the thread which ran the callback has finished afterwards.
     */
    private Thread callbackThread;
    /**
     * One-shot: only the first callback call releases it, so tests expecting more than one
     * response use their own latches.
     */
    private final CountDownLatch called = new CountDownLatch(1);

    private final INetworkCallback callback = new INetworkCallback() {
        @Override
        public void onNetworkResponseReceived(HashMap<String, Object> responseDictionary, NetworkException exception) {
            dictionary = responseDictionary;
            error = exception;
            callbackThread = Thread.currentThread();
            called.countDown();
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, including the /path used in baseUrl.
        server.createContext("/", exchange -> {
            requestCount++;
            seenMethod = exchange.getRequestMethod();
            seenQuery = exchange.getRequestURI().getRawQuery();
            // Headers matches names case-insensitively, so lookups such as
            // "X-KONY-DEVICE-LOG-LEVEL" find the header whatever case the client sent.
            seenHeaders = exchange.getRequestHeaders();
            // The body is read in full before the answer, so seenBody is set before the client
            // sees any response.
            seenBody = readAll(exchange.getRequestBody());
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                // On interruption the handler returns without sending a response.
                return;
            }
            for (Map.Entry<String, String> header : responseHeaders.entrySet()) {
                exchange.getResponseHeaders().add(header.getKey(), header.getValue());
            }
            // The fixed length is the byte count of "hello", which is 5.
            exchange.sendResponseHeaders(status, RESPONSE_BODY.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(RESPONSE_BODY);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/path";
    }

    @After
    public void stopServer() {
        server.stop(0);
        // The singleton outlives the test, so its headers and query params are cleared here.
        KNYGlobalNetworkParams.getInstance().getHeaders().clear();
        KNYGlobalNetworkParams.getInstance().getQueryParams().clear();
        KNYLoggerUtility.setLogLevel("DEBUG");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Gives the lowercase hex SHA-256 of the salt's UTF-8 bytes followed by the body, two digits
     * per byte; the integrity test compares it with the X-Hash headers.
     */
    private static String sha256Hex(String salt, byte[] body) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(salt.getBytes(StandardCharsets.UTF_8));
        digest.update(body);
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private Map<String, Object> foreground() {
        Map<String, Object> options = new HashMap<>();
        options.put("context", app);
        // With backgroundSyncEnabled false the call runs directly;
        // backgroundRequestsRunThroughTheService omits this key and expects a started service
        // instead.
        options.put("backgroundSyncEnabled", false);
        return options;
    }

    private void await() throws InterruptedException {
        assertTrue("callback not called", called.await(20, TimeUnit.SECONDS));
    }

    private KNYHttpResponse response() {
        return (KNYHttpResponse) dictionary.get("httpResponse");
    }

    private static HashMap<String, String> header(String name, String value) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put(name, value);
        return headers;
    }

    /**
     * Sends one foreground GET, with a fresh callback, and returns the server's view of its headers.
     */
    private Map<String, List<String>> getAndWait(HashMap<String, String> headers) throws Exception {
        // A fresh latch is needed because the field latch can be released only once per test.
        final CountDownLatch done = new CountDownLatch(1);
        KNYNetworkCore.getResponse(baseUrl, KNYHttpMethod.GET, headers, null,
                (responseDictionary, exception) -> done.countDown(), foreground());
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Read after the latch, so these are the headers of the request that just finished.
        return seenHeaders;
    }

    @Test
    public void foregroundRequestsReachTheCallback() throws Exception {
        KNYNetworkCore.getResponse(baseUrl, KNYHttpMethod.POST, header("X-Test", "yes"),
                "payload".getBytes(StandardCharsets.UTF_8), callback, foreground());
        await();
        assertNull(error);
        assertEquals(200, response().getStatusCode());
        assertArrayEquals(RESPONSE_BODY, response().getBody());
        // notDone is expected because no httpMessageIntegrity option was given.
        assertEquals(KNYIntegrityCheckStatus.notDone, dictionary.get("IntegrityStatus"));
        assertEquals("POST", seenMethod);
        assertEquals("payload", new String(seenBody, StandardCharsets.UTF_8));
        assertEquals("yes", seenHeaders.get("X-Test").get(0));
        // Waits up to 5 s so that a request thread that is still finishing is not reported as left
        // running.
        callbackThread.join(5000);
        assertFalse("request thread left running", callbackThread.isAlive());
    }

    @Test
    public void backgroundRequestsRunThroughTheService() throws Exception {
        Map<String, Object> options = new HashMap<>();
        options.put("context", app);
        KNYNetworkCore.getResponse(baseUrl, KNYHttpMethod.GET, null, null, callback, options);
        Intent intent = null;
        // Polls up to 200 times at 50 ms, about 10 s in all, because the service intent is started
        // from another thread.
        for (int i = 0; i < 200 && intent == null; i++) {
            Thread.sleep(50);
            intent = shadowOf(app).getNextStartedService();
        }
        assertNotNull("KNYHttpService not started", intent);
        // Robolectric does not run a started service by itself, so the test builds KNYHttpService
        // from the captured intent and calls onStartCommand with flags 0 and startId 1.
        Robolectric.buildService(KNYHttpService.class, intent).create().startCommand(0, 1);
        await();
        assertNull(error);
        assertEquals(200, response().getStatusCode());
    }

    @Test
    public void allCertificatesOptionAcceptsAnUntrustedServer() throws Exception {
        // A random name in the temp folder keeps concurrent runs from sharing a keystore.
        File keyStore = new File(System.getProperty("java.io.tmpdir"), "server-" + UUID.randomUUID() + ".p12");
        // keytool from the running JDK makes a self-signed EC key pair valid for one day, which no
        // default trust store accepts.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "server",
                "-dname", "CN=server", "-keyalg", "EC", "-validity", "1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            store.load(in, "secret".toCharArray());
        }
        // The keys are already loaded into memory, so the file is no longer needed.
        keyStore.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // The server needs no trust managers; only its own key is presented.
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        https.start();
        try {
            Map<String, Object> options = foreground();
            // Built at run time, so it is equal to the literal "all" but not the same object.
            options.put("allowableCertificates", new String("all"));
            KNYNetworkCore.getResponse("https://127.0.0.1:" + https.getAddress().getPort() + "/", KNYHttpMethod.GET,
                    null, null, callback, options);
            await();
            assertNull(error);
            assertEquals(200, response().getStatusCode());
        } finally {
            https.stop(0);
        }
    }

    @Test
    public void queryParamsAreMergedEncodedAndValidated() throws Exception {
        KNYGlobalNetworkParams.getInstance().getQueryParams().put("g", "1");
        // The URL already holds x=1, the global params add g=1 and the call adds q. The expected
        // query keeps x=1 first and form-encodes "a b&c" as a+b%26c.
        KNYNetworkCore.getResponse(baseUrl + "?x=1", KNYHttpMethod.GET, null,
                Collections.singletonMap("q", "a b&c"), null, callback, foreground());
        await();
        assertTrue(seenQuery, seenQuery.startsWith("x=1&"));
        assertTrue(seenQuery, seenQuery.contains("g=1"));
        assertTrue(seenQuery, seenQuery.contains("q=a+b%26c"));

        final NetworkException[] blank = new NetworkException[1];
        KNYNetworkCore.getResponse(baseUrl, KNYHttpMethod.GET, null, Collections.singletonMap("q", " "), null,
                (responseDictionary, exception) -> blank[0] = exception, foreground());
        assertEquals(2030, blank[0].getErrorCode());
        // The 200 ms pause gives a wrongly sent request time to arrive; a count of 1 shows the
        // rejected call never reached the server.
        Thread.sleep(200);
        assertEquals(1, requestCount);
    }

    @Test
    public void globalHeadersAndTheServerLogLevelGoWithLaterRequests() throws Exception {
        HashMap<String, String> global = header("X-Shared", "global");
        global.put("X-Global", "g");
        KNYGlobalNetworkParams.getInstance().addHeaders(global);
        responseHeaders.put("x-kony-device-log-level", "debug");
        // The per-call X-Shared value is expected to override the global one, while X-Global still
        // goes out.
        Map<String, List<String>> seen = getAndWait(header("X-Shared", "call"));
        assertEquals("call", seen.get("X-Shared").get(0));
        assertEquals("g", seen.get("X-Global").get(0));

        // The first response asked for debug, so the second request carries the level header. That
        // request's response says OFF, so the third request carries none.
        responseHeaders.put("x-kony-device-log-level", "OFF");
        assertEquals("debug", getAndWait(null).get("X-KONY-DEVICE-LOG-LEVEL").get(0));
        assertFalse(getAndWait(null).containsKey("X-KONY-DEVICE-LOG-LEVEL"));
    }

    @Test
    public void failuresComeWithTheirCodes() throws Exception {
        // A 404 gives error 2030, yet the response is still expected in the dictionary.
        status = 404;
        KNYNetworkCore.getResponse(baseUrl, KNYHttpMethod.GET, null, null, callback, foreground());
        await();
        assertEquals(2030, error.getErrorCode());
        assertEquals(404, response().getStatusCode());

        final NetworkException[] errors = new NetworkException[3];
        final CountDownLatch done = new CountDownLatch(2);
        // Binding and then closing a socket yields a port with nothing listening, so the
        // connection is refused and code 2034 is expected.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        KNYNetworkCore.getResponse("http://127.0.0.1:" + closed.getLocalPort() + "/", KNYHttpMethod.GET, null, null,
                (responseDictionary, exception) -> {
                    errors[0] = exception;
                    done.countDown();
                }, foreground());

        status = 200;
        // The closed-port call never reaches this server, so changing status and delay here
        // affects only the timeout call.
        delayMillis = 1500;
        Map<String, Object> options = foreground();
        options.put("networkConnectionTimeout", 300);
        KNYNetworkCore.getResponse(baseUrl, KNYHttpMethod.GET, null, null,
                (responseDictionary, exception) -> {
                    errors[1] = exception;
                    done.countDown();
                }, options);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(2034, errors[0].getErrorCode());
        assertTrue(errors[1].getMessage(), errors[1].getMessage().startsWith(KNYNetworkErrorMessages.EM_NW_SOCKET_TIMEOUT));

        // With no active network the call is expected to fail with 2034 without waiting, since
        // errors[2] is read straight away.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        KNYNetworkCore.getResponse(baseUrl, KNYHttpMethod.GET, null, null,
                (responseDictionary, exception) -> errors[2] = exception, foreground());
        assertEquals(2034, errors[2].getErrorCode());
    }

    @Test
    public void messageIntegrityIsAddedAndChecked() throws Exception {
        Map<String, Object> integrity = new HashMap<>();
        integrity.put("headerName", "X-Hash");
        integrity.put("salt", "pepper");
        integrity.put("validateResponse", true);
        Map<String, Object> options = foreground();
        options.put("httpMessageIntegrity", integrity);
        byte[] payload = "data".getBytes(StandardCharsets.UTF_8);
        // The server hashes its own body with the same salt, so validation of the response should
        // pass.
        responseHeaders.put("X-Hash", sha256Hex("pepper", RESPONSE_BODY));
        KNYNetworkCore.getResponse(baseUrl, KNYHttpMethod.POST, null, payload, callback, options);
        await();
        assertEquals(sha256Hex("pepper", payload), seenHeaders.get("X-Hash").get(0));
        assertEquals(KNYIntegrityCheckStatus.passed, dictionary.get("IntegrityStatus"));

        // A hash made with another salt should make validation fail.
        responseHeaders.put("X-Hash", sha256Hex("other", RESPONSE_BODY));
        final Object[] status = new Object[1];
        final CountDownLatch done = new CountDownLatch(1);
        KNYNetworkCore.getResponse(baseUrl, KNYHttpMethod.POST, null, payload, (responseDictionary, exception) -> {
            status[0] = responseDictionary.get("IntegrityStatus");
            done.countDown();
        }, options);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(KNYIntegrityCheckStatus.failed, status[0]);

        // options holds this same map, so a blank salt reaches the next call. That call is
        // expected to throw code 2030 directly rather than through the callback.
        integrity.put("salt", " ");
        assertEquals(2030, assertThrows(NetworkException.class, () -> KNYNetworkCore.getResponse(
                baseUrl, KNYHttpMethod.GET, null, null, callback, options)).getErrorCode());
    }

    @Test
    public void invokerReportsEachPhase() throws Exception {
        final List<KNYHttpServicePhase> phases = Collections.synchronizedList(new ArrayList<KNYHttpServicePhase>());
        final KNYHttpResponse[] response = new KNYHttpResponse[1];
        final CountDownLatch done = new CountDownLatch(1);
        // The latch is released on EndRequest, the last phase expected.
        new KNYHttpServiceInvoker(baseUrl, foreground()).invoke((httpResponse, request, phase, exception) -> {
            phases.add(phase);
            if (phase == KNYHttpServicePhase.EndRequest) {
                response[0] = httpResponse;
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(KNYHttpServicePhase.BeginPrepare, KNYHttpServicePhase.EndPrepare,
                KNYHttpServicePhase.BeginRequest, KNYHttpServicePhase.EndRequest), phases);
        assertEquals(200, response[0].getStatusCode());
    }
}
