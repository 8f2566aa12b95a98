/*
 * Exercises HttpClient against a real in-process HttpServer on an OS-chosen loopback port. setUp
 * registers two routes. The /bid route records the request method, User-Agent and body, then
 * answers with JSON and an extra header. The /empty route answers 204 with no body. Each test
 * builds a connection, triggers it on a single-thread executor and reads the outcome from a
 * blocking queue that the shared handler fills from the executor's thread. tearDown stops the
 * server and the executor so no port or thread outlives a test.
 */
package com.fyber.fairbid.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fyber.fairbid.http.connection.HttpClient;
import com.fyber.fairbid.http.requests.JsonPostBodyProvider;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    /**
     * Hands outcomes from the executor thread to the test thread. An Object[] of status, headers
     * and body means onResponse ran, and an Exception means onFailure ran, so a test polls once
     * and casts by the callback it expects.
     */
    private final LinkedBlockingQueue<Object> outcomes = new LinkedBlockingQueue<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private HttpServer server;
    /**
     * Assigned on the server's handler thread before sendResponseHeaders, so the value is in place
     * by the time the client's response reaches the queue.
     */
    private String received;

    private final HttpClient.ResponseHandler handler = new HttpClient.ResponseHandler() {
        @Override
        public void onResponse(int statusCode, Map<String, List<String>> headers, String body) {
            outcomes.add(new Object[]{statusCode, headers, body});
        }

        @Override
        public void onFailure(Exception exception) {
            outcomes.add(exception);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port and backlog 0 takes the system default, which is why
        // url() reads the bound port back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bid", exchange -> {
            received = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("User-Agent") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = "{\"price\":1.5}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-IA-Ad-Type", "4");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/empty", exchange -> {
            // A response length of -1 tells HttpServer there is no body; the second test expects
            // the handler to receive an empty string for it.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        executor.shutdownNow();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void postSendsBodyAndUserAgentAndHandsBackTheResponse() throws Exception {
        HttpClient.createHttpConnectionBuilder(url("/bid"))
                .withResponseHandler(handler)
                .withPostBodyProvider(new JsonPostBodyProvider(new JSONObject().put("unit", 5)))
                .withUserAgentProvider(() -> "test-agent")
                .build()
                .trigger(executor);
        // poll gives null after 10 seconds, so a hung request fails the assertions below instead
        // of blocking the run.
        Object[] response = (Object[]) outcomes.poll(10, TimeUnit.SECONDS);
        assertEquals("POST test-agent {\"unit\":5}", received);
        assertEquals(200, response[0]);
        // Header names are copied into a case-insensitive TreeMap so the lookup works whatever
        // casing the client reports; String.valueOf keeps a null key from reaching the comparator,
        // which would reject it.
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        ((Map<String, List<String>>) response[1]).forEach((k, v) -> headers.put(String.valueOf(k), v));
        assertEquals(List.of("4"), headers.get("X-IA-Ad-Type"));
        assertEquals(1.5, new JSONObject((String) response[2]).getDouble("price"), 0);
    }

    @Test
    public void noContentAndRefusedConnectionReachTheHandler() throws Exception {
        HttpClient.createHttpConnectionBuilder(url("/empty")).withResponseHandler(handler).build().trigger(executor);
        Object[] response = (Object[]) outcomes.poll(10, TimeUnit.SECONDS);
        assertEquals(204, response[0]);
        assertEquals("", response[2]);

        int closedPort;
        // Binding port 0 and closing the socket at once yields a port with no listener, so the
        // connection is refused and onFailure receives a ConnectException.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HttpClient.createHttpConnectionBuilder("http://127.0.0.1:" + closedPort + "/x")
                .withResponseHandler(handler).build().trigger(executor);
        assertTrue(outcomes.poll(10, TimeUnit.SECONDS) instanceof java.net.ConnectException);
    }
}
