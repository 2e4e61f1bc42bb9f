// Stand-in for the app's backend server, for runs and tests on this machine. It answers each
// {"msg":{...}} request the client POSTs with a {"msg":{...}} reply computed from the request
// (message sequence, server time, queued actions and, when one is set, the server key), and it
// reads and writes encrypted bodies the way the client's Crypto does.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A small HTTP server on 127.0.0.1 that plays the backend: every POST is a client message, and
 * POST /queue queues an action for the next reply. Tests in the same JVM drive it through its
 * methods.
 */
public class BackendServer {
    private final HttpServer server;
    private final ArrayList<JSONObject> actions = new ArrayList<>();
    private final ArrayList<String> requests = new ArrayList<>();
    // Every key handed out, by key id, so requests made with an older key still decrypt.
    private final HashMap<String, String> keys = new HashMap<>();
    private String key = null;
    private String keyId = null;
    private Boolean keyIv = false;
    private Long replyMid = 1000L;

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handleMessage);
        server.createContext("/queue", this::handleQueue);
        server.start();
    }

    /** Starts a server on the port (0 = any free port). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    /** Queues an action object, e.g. {"act":"addpass","oid":5,...}, for the next reply. */
    public synchronized void queueAction(String actionJson) {
        try {
            actions.add(new JSONObject(actionJson));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Hands out this key in every reply from now on; a null key stops handing one out. */
    public synchronized void setKey(String key, String keyId, Boolean iv) {
        this.key = key;
        this.keyId = keyId;
        this.keyIv = iv != null && iv;
        if (key != null) {
            keys.put(keyId, key);
        }
    }

    /** The mid of every reply; null goes back to 1000. */
    public synchronized void setReplyMid(Long mid) {
        replyMid = mid == null ? 1000L : mid;
    }

    /** The decoded request bodies received, in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private void handleMessage(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String kid = exchange.getRequestHeaders().getFirst("x-bxkid");
        String iv = exchange.getRequestHeaders().getFirst("x-bxkiv");
        int status = 200;
        String reply = "";
        synchronized (this) {
            // The client always sends a key id ("0" before it has a key) but encrypts only once
            // it holds a key, so a body that is plain JSON is read as is and answered plainly.
            String useKey = kid == null || body.startsWith("{") ? null : keys.get(kid);
            try {
                String request = useKey == null ? body : new String(cipher(Cipher.DECRYPT_MODE, useKey, iv)
                    .doFinal(Base64.getDecoder().decode(body)), StandardCharsets.UTF_8);
                requests.add(request);
                reply = reply(new JSONObject(request).getJSONObject("msg"));
                if (useKey != null) {
                    reply = Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, useKey, iv)
                        .doFinal(reply.getBytes(StandardCharsets.UTF_8)));
                }
            } catch (Exception e) {
                System.err.println("Backend: bad request: " + e);
                status = 400;
                reply = "";
            }
        }
        send(exchange, status, reply);
    }

    // Builds the reply to one request and hands out the queued actions, which are then cleared.
    private String reply(JSONObject request) throws JSONException {
        JSONObject msg = new JSONObject();
        msg.put("mid", replyMid);
        msg.put("msq", request.opt("msq"));
        msg.put("zul", System.currentTimeMillis() / 1000L);
        msg.put("acts", new JSONArray(actions));
        if (key != null) {
            msg.put("key", key);
            msg.put("kid", keyId);
            msg.put("kiv", keyIv ? "1" : "0");
        }
        actions.clear();
        return new JSONObject().put("msg", msg).toString();
    }

    private void handleQueue(HttpExchange exchange) throws IOException {
        int status = 200;
        try {
            queueAction(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            status = 400;
        }
        send(exchange, status, "");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // AES/CBC/PKCS5Padding with the key's SHA-256 cut to 16 bytes and the IV text's UTF-8 bytes
    // padded or cut to 16 (all zeros when there is none), as the client's Crypto does.
    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
        byte[] ivBytes = Arrays.copyOf((iv == null ? "" : iv).getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
        return cipher;
    }

    /** Runs the server on args[0] (default 8765) until killed. */
    public static void main(String[] args) {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println(backend.getUrl());
    }
}
