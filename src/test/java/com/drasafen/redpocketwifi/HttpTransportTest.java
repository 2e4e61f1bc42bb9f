/*
 * Runs the app's ApiClient against a JDK HttpServer on a free loopback port, so every request
 * crosses real sockets. One handler records each request's headers and its "METHOD body" text by
 * path. It then answers according to the path with a fixed page, raw bytes, an error status, a
 * redirect chain, a cookie, a slow reply or a trickle that never ends. Tests check both what the
 * client returns and what the server heard; failures come back as JSON whose msg object carries
 * mid, url and err, which msg unpacks.
 */
package com.drasafen.redpocketwifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The HTTP transport of ApiClient against a local server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTransportTest {
    /**
     * This body must come back from fetchBytes byte for byte, including the '\r' and '\n' that the
     * text paths rewrite.
     */
    private static final byte[] BYTES = { 0, 1, (byte) 0xff, '\r', '\n', 'a' };

    private AppContext2 app;
    private ApiClient client;
    private HttpServer server;
    private ExecutorService pool;
    private String base;
    /** The last request to each path: its headers, and its method and body. */
    private final Map<String, Headers> heard = new ConcurrentHashMap<>();
    private final Map<String, String> bodies = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws Exception {
        app = (AppContext2) RuntimeEnvironment.getApplication();
        client = app.getServerConnection();
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newCachedThreadPool();
        // A cached pool lets /slow and /trickle block their own threads without holding up other
        // requests.
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Runs any tasks left on the main looper before the server goes away.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop(0);
        // Interrupting the pool threads ends a /trickle loop that is still running.
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        heard.put(path, ex.getRequestHeaders());
        // The body is recorded before the reply, so /echo sends back this very request's method
        // and body.
        bodies.put(path, ex.getRequestMethod() + " " + new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        switch (path) {
            case "/page": ex.getResponseHeaders().add("X-Test", "yes"); reply(ex, 200, "hello\nworld\n"); break;
            case "/bytes": send(ex, 200, BYTES); break;
            case "/missing": reply(ex, 404, "no"); break;
            case "/fail": reply(ex, 500, "bad"); break;
            // The two hops go from a relative Location to an absolute one and end at /page.
            case "/hop2": redirect(ex, 302, "/hop1", ""); break;
            case "/hop1": redirect(ex, 301, base + "/page", ""); break;
            // Redirects to itself with no end.
            case "/self": redirect(ex, 302, "/self", ""); break;
            case "/html": redirect(ex, 302, "/page", "<html>moved</html>\n"); break;
            case "/signed": redirect(ex, 302, "/page", "token SIG-1 here\n"); break;
            case "/r307": redirect(ex, 307, "/echo", ""); break;
            case "/r302": redirect(ex, 302, "/echo", ""); break;
            case "/echo": reply(ex, 200, bodies.get(path)); break;
            case "/cookie": ex.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/"); reply(ex, 200, "ok"); break;
            case "/slow": pause(2000); reply(ex, 200, "late"); break;
            case "/trickle":
                // Bytes come faster than the read timeout, but the line never ends.
                ex.sendResponseHeaders(200, 0);
                OutputStream out = ex.getResponseBody();
                // At most 60 bytes at 50 ms each, about three seconds, stopping early once the
                // thread is interrupted.
                for (int i = 0; i < 60 && !Thread.currentThread().isInterrupted(); i++) {
                    out.write('x');
                    out.flush();
                    pause(50);
                }
                ex.close();
                break;
            default: reply(ex, 404, "");
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns 0 or -1, which also covers an empty request body.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the /trickle loop can see it.
            Thread.currentThread().interrupt();
        }
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
        // HttpServer reads 0 as a streamed body, so an empty body is sent as -1.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static void reply(HttpExchange ex, int code, String body) throws java.io.IOException {
        send(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void redirect(HttpExchange ex, int code, String location, String body) throws java.io.IOException {
        ex.getResponseHeaders().add("Location", location);
        reply(ex, code, body);
    }

    private static JSONObject msg(String reply) throws Exception {
        return new JSONObject(reply).getJSONObject("msg");
    }

    @Test
    public void fetchSendsTheHeadersReadsTheBodyAndKeepsTheHeaders() {
        LinkedHashMap<String, String> custom = new LinkedHashMap<>();
        custom.put("Accept", "text/custom");
        custom.put("X-Extra", "1");
        String url = base + "/page";
        // Debug off: lines end in '\r' and the body is not trimmed.
        assertEquals("hello\rworld\r", client.fetchPageWithHeaders(url, "", custom, 0, 0, 0, true, "", "SIG", "KID", "IV", false));
        Headers sent = heard.get("/page");
        assertEquals("SIG", sent.getFirst("x-bandwidthx"));
        assertEquals("KID", sent.getFirst("x-bxkid"));
        assertEquals("IV", sent.getFirst("x-bxkiv"));
        assertEquals("text/custom", sent.getFirst("Accept"));
        assertEquals("1", sent.getFirst("X-Extra"));
        assertEquals("timeout=30", sent.getFirst("Keep-Alive"));
        // The client keeps the sent headers as text under "REQUEST " plus the URL.
        assertTrue(((String) client.headers.get("REQUEST " + url)).contains("x-bxkid=[KID]"));
        // The stored response headers start with the URL on its own line, followed by each header
        // as the server sent it.
        assertTrue(client.getResponseHeader(url).startsWith(url + "\n"));
        assertTrue(client.getResponseHeader(url).contains("X-test=[yes]"));

        // Debug on (fetch): trimmed, '\r' turned into spaces; no signature headers.
        assertEquals("hello world", client.fetch(url));
        // Headers are looked up in the latest request to /page, which is the one fetch sent.
        assertNull(heard.get("/page").getFirst("x-bxkid"));
    }

    @Test
    public void postSendsTheBodyWithItsLengthAndTypeAndSendPayloadItsHeaders() {
        String url = base + "/echo";
        // "é" takes two bytes in UTF-8, so the body is 4 bytes long; a '\r' follows each line
        // read, even the unterminated last one.
        assertEquals("POST é=1\r", client.postRequest(url, "é=1", null, 0, 0, 0, true, "", "", "", "", false, 0));
        assertEquals("4", heard.get("/echo").getFirst("Content-Length"));
        assertEquals("application/x-www-form-urlencoded", heard.get("/echo").getFirst("Content-Type"));
        assertEquals("timeout=30", heard.get("/echo").getFirst("Keep-Alive"));

        app.getSettings().setString("ExcludedHosts", "example.invalid|127.0.0.1");
        // The sendPayload reply carries no trailing '\r', unlike postRequest's.
        assertEquals("POST {\"a\":1}", client.sendPayload(url, "{\"a\":1}", 0, "SIG", "KID", "IV"));
        Headers sent = heard.get("/echo");
        assertEquals("application/json; charset=utf-8", sent.getFirst("Content-Type"));
        assertEquals("SIG", sent.getFirst("x-bandwidthx"));
        assertEquals("KID", sent.getFirst("x-bxkid"));
        assertEquals("IV", sent.getFirst("x-bxkiv"));
    }

    @Test
    public void downloadGivesTheBytesOrNullOnAnErrorStatus() {
        assertArrayEquals(BYTES, client.fetchBytes(base + "/bytes"));
        // A 404 still hands back its body; only the 500 below gives null.
        assertArrayEquals("no".getBytes(StandardCharsets.UTF_8), client.fetchBytes(base + "/missing"));
        assertNull(client.fetchBytes(base + "/fail"));
    }

    @Test
    public void fetchFollowsRedirectsAndResolveRedirectGivesTheEnd() {
        assertEquals("hello world", client.fetch(base + "/hop2"));
        // resolveRedirect follows both hops and returns the final URL.
        assertEquals(base + "/page", client.resolveRedirect(base + "/hop2"));
    }

    @Test
    public void redirectCountsSelfRedirectsMethodsAndSignaturesDecideTheRedirect() throws Exception {
        // A positive count is used up: the second hop ends in 2008.
        app.getParameters().setLong(156, 1L);
        JSONObject used = msg(client.fetch(base + "/hop2"));
        assertEquals("2008", used.getString("mid"));
        // The url field holds the hop the client stopped at, not the URL it started from.
        assertEquals(base + "/hop1", used.getString("url"));
        // A redirect to itself ends in its own code, 2009.
        assertEquals("2009", msg(client.fetch(base + "/self")).getString("mid"));

        // A negative count follows a plain redirect but hands back an HTML redirect page.
        assertEquals("hello world", client.fetchPage(base + "/hop1", "", -1, "", "", ""));
        // With -1, the HTML body of the redirect reply is returned trimmed instead of being
        // followed.
        assertEquals("<html>moved</html>", client.fetchPage(base + "/html", "", -1, "", "", ""));
        // A body holding the request signature stops the redirect.
        assertEquals("token SIG-1 here", client.fetchPage(base + "/signed", "SIG-1", 5, "", "", ""));

        // A 307 posts the body again; a 302 goes on as a GET.
        assertEquals("POST x=1\r", client.postRequest(base + "/r307", "x=1", null, 1, 0, 0, true, "", "", "", "", false, 0));
        // With 1 in the fourth argument, the 302 is followed as a GET, and the empty echoed body
        // still gets its '\r'.
        assertEquals("GET \r", client.postRequest(base + "/r302", "x=1", null, 1, 0, 0, true, "", "", "", "", false, 0));
        // With 0 in the same place, the 302 is not followed and ends in 2008.
        assertEquals("2008", msg(client.postRequest(base + "/r302", "x=1", null, 0, 0, 0, true, "", "", "", "", false, 0)).getString("mid"));
    }

    @Test
    public void cookiesGoBackToTheirHostUntilItIsForgotten() {
        client.fetch(base + "/cookie");
        // The cookie is stored for a different path on the same host and is still sent to /page.
        client.storeCookie(base + "/any", "k", "v");
        client.fetch(base + "/page");
        // The server's cookie and the stored one go out together in that order.
        assertEquals("sid=abc; k=v", heard.get("/page").getFirst("Cookie"));
        client.forgetHost(base + "/page");
        client.fetch(base + "/page");
        assertNull(heard.get("/page").getFirst("Cookie"));
    }

    @Test
    public void unreachableHostsTimeoutsAndErrorStatusesGiveErrorReplies() throws Exception {
        // A .invalid host never resolves.
        JSONObject unknown = msg(client.fetch("http://nohost.invalid/x"));
        assertEquals("2002", unknown.getString("mid"));
        assertEquals("http://nohost.invalid/x", unknown.getString("url"));
        // Binding and then closing the socket leaves a port on which nothing listens.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String refusedUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        closed.close();
        assertEquals("2002", msg(client.fetch(refusedUrl)).getString("mid"));
        assertEquals("2002", msg(client.postRequest(refusedUrl, "a", null, 0, 0, 0, true, "", "", "", "", false, 0)).getString("mid"));

        JSONObject status = msg(client.fetch(base + "/fail"));
        assertEquals("2004", status.getString("mid"));
        assertEquals(500, status.getInt("err"));
        assertEquals(500, msg(client.postRequest(base + "/fail", "a", null, 0, 0, 0, true, "", "", "", "", false, 0)).getInt("err"));
        // A 404 hands back its body.
        assertEquals("no", client.fetch(base + "/missing"));
        // The post path adds its '\r' to the 404 body.
        assertEquals("no\r", client.postRequest(base + "/missing", "a", null, 0, 0, 0, true, "", "", "", "", false, 0));

        // These two parameter settings stay in force for the rest of this test, including the
        // /trickle request.
        app.getParameters().setLong(157, 300L);
        app.getParameters().setLong(158, 300L);
        assertEquals("2003", msg(client.fetch(base + "/slow")).getString("mid"));
        assertEquals("2003", msg(client.postRequest(base + "/slow", "a", null, 0, 0, 0, true, "", "", "", "", false, 0)).getString("mid"));
        // A line that keeps coming past both timeouts: the HttpTimeoutTask watchdog drops the
        // connection (an IO error, 2002) long before the line ends and the read check gives 2003.
        assertEquals("2002", msg(client.fetch(base + "/trickle")).getString("mid"));
    }
}
