/*
 * Exercises ApiClient's messages against a BackendServer started on a free port for each test,
 * with ServerUrls pointed at it and an app token set. Tests send through the client, then check
 * the reply's message id (1000 when accepted, other codes for local refusals), the raw request
 * bodies the server recorded, and counters kept in settings. Setting a "ServerUrls" entry,
 * numbered by message type or not, to "-" switches that type off, and "Param" settings override
 * numbered parameters. The server clock is static and is reset after each test.
 */
package com.drasafen.redpocketwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.BackendServer;

/**
 * The client's messages to its backend, each sent from the app's start to the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerMessagesTest {
    private AppContext2 app;
    private ApiClient client;
    private BackendServer server;

    /** An endpoint that sends one field and records which callback its reply reached. */
    private static class Probe extends Endpoint {
        /**
         * Callbacks append to this string, so both their order and their number can be asserted.
         */
        String outcome = "";

        /**
         * The type goes out as the request's "mid", and the name as "mes".
         */
        public Long getType() { return 3L; }
        public String getName() { return "probe"; }
        public Boolean addPayload(AppContext2 app, JSONObject payload) throws org.json.JSONException {
            // The extra field lets the test find this payload in the request body.
            payload.put("prb", 42);
            return true;
        }
        public void onSuccess(AppContext2 app, String response) { outcome += "success "; }
        public void onFailure(AppContext2 app, String response) { outcome += "failure "; }
    }

    @Before
    public void startAppAndServer() {
        app = (AppContext2) RuntimeEnvironment.getApplication();
        client = app.getServerConnection();
        // Port 0 lets the system choose a free port; getUrl gives the address actually used.
        server = BackendServer.start(0);
        app.getSettings().setString("ServerUrls", server.getUrl());
        client.setAppToken("test-token");
    }

    @After
    public void stopServer() {
        server.stop();
        // The server clock is static, so an offset left by a test would carry into the next.
        ServerClock.setServerTime(0L);
    }

    private long mid(String reply) {
        // Reads the message id from a raw reply string.
        return client.getMessageId(reply);
    }

    private JSONObject request(int index) throws Exception {
        // Parses the index-th request body the server recorded and returns its "msg" object.
        return new JSONObject(server.getRequests().get(index)).getJSONObject("msg");
    }

    private void param(int id, String value) {
        // Numbered parameters are overridden by string settings named "Param" and the number.
        app.getSettings().setString("Param" + id, value);
    }

    /** Leaves the feedback store holding the given number of feedbacks, put in with plain SQL. */
    private void storeFeedbacks(int count) {
        // The store is emptied first so it holds exactly count rows; each message is "M" followed
        // by its index.
        app.getFeedbackStore().removeAllFeedbacks();
        app.getDatabase().openSession("test");
        for (int i = 0; i < count; i++)
            app.getDatabase().getWritableDb().execSQL("INSERT INTO feedbacks(name,email,subject,message,time) VALUES(?,?,?,?,?)",
                    new Object[] { "N", "n@x.org", "S", "M" + i, 0 });
        app.getDatabase().endSession();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times every 20 ms, about 10 s, then asserts so a timeout fails the
        // test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
            Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void everySendReachesTheServerAndKeepsTheSendLog() throws Exception {
        Probe probe = new Probe();
        // A synchronous tagged send returns the reply at once, and its onSuccess has already run.
        assertEquals(1000L, mid(client.sendTagged(false, probe, "")));
        assertEquals("success ", probe.outcome);
        JSONObject sent = request(0);
        assertEquals(3L, sent.getLong("mid"));
        assertEquals("probe", sent.getString("mes"));
        // The first message of a fresh client is numbered "1".
        assertEquals("1", sent.getString("msq"));
        assertEquals(42, sent.getInt("prb"));
        assertEquals("com.drasafen.redpocketwifi", sent.getString("pkg"));

        LinkedHashMap params = new LinkedHashMap();
        params.put("a", "b");
        // Nineteen more sends, each one a request whose "mes" is listed below in the same order.
        String[] replies = { client.sendHeartbeat(false), client.sendParams(params), client.sendKeyValue("k", "v"),
            client.sendDeviceInfo(), client.sendUsage(), client.sendTracking("t"),
            client.sendBatch(new ArrayList(Arrays.asList("x"))), client.sendSettings(), client.sendPushRegistration(),
            client.sendAccountLookup("a@b.c"), client.sendFeatures(), client.sendRegionData(), client.sendOptIn(true),
            client.sendCode("555", "1234"), client.sendPayload("http://127.0.0.1/p", "data", "1", "sig"),
            client.sendTypedRequest("t", "f"), client.sendSession(),
            client.sendFilteredRequest(false, 1L, "g", "t", new Session(), new TestResult()),
            client.sendMessageId(5L) };
        for (String reply : replies)
            assertEquals(reply, 1000L, mid(reply));
        ArrayList<String> names = new ArrayList<>();
        // Starts at 1 to skip the probe's request.
        for (int i = 1; i < server.getRequests().size(); i++)
            names.add(request(i).getString("mes"));
        assertEquals(Arrays.asList("heartbeat", "params", "keyvalue", "device", "usage", "tracking", "batch",
            "settings", "push", "account", "features", "region", "optin", "code", "payload", "typed", "activity",
            "app", "messageid"), names);

        // Twenty sends in all: the probe and the nineteen above, each adding a line to the send
        // details, which are separated by CRLF.
        assertEquals(20, (int) app.getSettings().getInt("SendMessageCount", 0));
        assertEquals(20, app.getSettings().getString("SendMessageDetails", "").split("\r\n").length);

        // A reply id other than 1000 reaches onFailure and adds to SendFailureCount.
        server.setReplyMid(1500L);
        client.sendTagged(false, probe, "");
        assertEquals("success failure ", probe.outcome);
        assertEquals(1, (int) app.getSettings().getInt("SendFailureCount", 0));
    }

    @Test
    public void taggedRepliesAreQueuedByTheBackgroundSendAndTakenOnce() throws Exception {
        Probe probe = new Probe();
        client.sendTrader(0L);
        // The signature query returns an empty string at once; its reply is queued like the
        // others.
        assertEquals("", client.sendSignatureQuery(9L));
        client.sendMarket(true, 1.0, 2.0, 3L, new JSONArray(), 4L, 5, 6L, 7, new JSONArray(), 8L, 9L, 10, 11L, 12,
            new JSONArray(), 13L, 14);
        client.sendPreapproval(1.0, 2.0, 3L, 4, 5L, 6, new JSONArray());
        client.sendTagged(true, probe, "transaction");
        // The five background sends finish on other threads, so the test waits until every reply
        // is queued.
        waitFor(() -> client.isTraderPending() && client.hasSignatures() && client.hasMarket()
            && client.isPreapprovalPending() && client.hasCallByType("transaction"));

        assertEquals(1000L, mid(client.pollTraderResponse().response));
        assertEquals(1000L, mid(client.takeSignatures().response));
        assertEquals(1000L, mid(client.takeMarket().response));
        assertEquals(1000L, mid(client.takePreapproval().response));
        assertEquals(1000L, mid(client.takePendingTransaction().response));
        assertFalse(probe.outcome.contains("failure"));
        // Each take returns a queued reply once, and null after that.
        assertNull(client.pollTraderResponse());
        assertNull(client.takeSignatures());
        assertNull(client.takeMarket());
        assertNull(client.takePreapproval());
        assertNull(client.takePendingTransaction());

        // Five sends, five requests: nothing was retried.
        assertEquals(5, server.getRequests().size());
    }

    private void addScansAndCell(int scans) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < scans; i++)
            list.add(app.getScanRecords().newScan());
        app.getScanRecords().addScans(list, false);
        // Each call also queues one cell, so the cell store gets a row per call.
        app.getCellRecords().queueCell("c1", "310260", 13, "LTE", 1.0, 2.0, 10L, -80, null, null, null, false);
    }

    @Test
    public void backgroundFlushUploadsPendingScansAndCellsUntilTheStoresAreEmpty() throws Exception {
        addScansAndCell(150);
        ExecutorService executor = Executors.newCachedThreadPool();
        // Real threads run the AsyncTasks here; the finally block puts the default executor back
        // for the tests that follow.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        try {
            client.startBackgroundFlush();
            waitFor(() -> app.getScanRecords().getScans().size() == 0);
            executor.shutdown();
            assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        assertEquals(0, app.getCellRecords().getPending().size());
        assertEquals(2, server.getRequests().size());
        // 150 scans go in two requests, 100 then 50, and the one cell goes with the first.
        assertEquals(100, request(0).getJSONArray("scs").length());
        assertEquals(1, request(0).getJSONArray("cls").length());
        assertEquals(50, request(1).getJSONArray("scs").length());

        // A disabled scan message type discards what is pending and resets the recorder.
        addScansAndCell(3);
        app.getSettings().setLong("RecordLastCellTicks", 99L);
        app.getSettings().setString("ServerUrls22", "-");
        client.flushPendingRequests();
        assertEquals(0, app.getScanRecords().getScans().size());
        assertEquals(0, app.getCellRecords().getPending().size());
        assertEquals(0L, (long) app.getSettings().getLong("RecordLastCellTicks", -1L));
        // Nothing more reached the server: the pending rows were dropped without a request.
        assertEquals(2, server.getRequests().size());
    }

    @Test
    public void flushPausesWhileAReconnectsSignInIsUnderWayAndUploadsAfterIt() throws Exception {
        addScansAndCell(1);
        // A reply whose server time is over a minute off starts a reconnect.
        ServerClock.setServerTime(System.currentTimeMillis() + 3600000L);
        client.sendHeartbeat(false);
        assertTrue(app.getApproval().isPending());
        Thread flush = new Thread(client::flushPendingRequests);
        // A daemon thread cannot keep the JVM alive if the flush never returns.
        flush.setDaemon(true);
        flush.start();
        Thread.sleep(1500);
        // At most two waiting messages in 1.5 s show the flush waits instead of looping without
        // pause.
        assertTrue(ShadowLog.getLogs().stream().filter(item -> item.msg.contains("Waiting for approval")).count() <= 2);
        // Advancing the main looper by 31 s lets the pending sign-in go on, after which the flush
        // uploads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        flush.join(10000);
        assertEquals(0, app.getScanRecords().getScans().size());
        // Two requests: the heartbeat and the upload.
        assertEquals(2, server.getRequests().size());
    }

    @Test
    public void sentFeedbacksAndDiagnosticsLeaveTheStoresAndTheRestAreKeptByCountAndAge() throws Exception {
        FeedbackTable feedbacks = app.getFeedbackStore();
        storeFeedbacks(2);
        client.resendFeedbacks();
        assertEquals(0, feedbacks.getFeedbacks().size());
        // Both feedbacks were sent in order, so the second request holds "M1".
        assertEquals("feedback", request(1).getString("mes"));
        assertEquals("M1", request(1).getString("txt"));

        // Unsent feedbacks are kept up to 10; past that all are dropped.
        app.getSettings().setString("ServerUrls5", "-");
        storeFeedbacks(10);
        client.resendFeedbacks();
        assertEquals(10, feedbacks.getFeedbacks().size());
        storeFeedbacks(11);
        client.resendFeedbacks();
        assertEquals(0, feedbacks.getFeedbacks().size());

        DiagnosticTable diagnostics = app.getDiagnosticStore();
        // Twelve fresh diagnostics, of which one cleanup sends ten (requests 2 to 12) and keeps
        // two.
        for (int i = 0; i < 12; i++)
            diagnostics.addDiagnostic("Test", 1, "fresh " + i);
        client.cleanupDiagnostics();
        assertEquals(12, server.getRequests().size());
        assertEquals(2, diagnostics.getDiagnostics().size());

        // Unsent: the oldest-listed beyond 10 go, then those older than 15 minutes.
        app.getSettings().setString("ServerUrls11", "-");
        // Twenty minutes (1200000 ms) back, so the next two entries are older than the 15-minute
        // limit.
        ServerClock.setServerTime(ServerClock.now() - 1200000L);
        diagnostics.addDiagnostic("Test", 1, "old 1");
        diagnostics.addDiagnostic("Test", 1, "old 2");
        ServerClock.setServerTime(0L);
        for (int i = 0; i < 9; i++)
            diagnostics.addDiagnostic("Test", 1, "late " + i);
        client.cleanupDiagnostics();
        ArrayList<DiagnosticEntry> left = diagnostics.getDiagnostics();
        // Traced: 2 fresh + 2 old + 9 late = 13; the three oldest-listed beyond 10 go, then the
        // remaining old entry is over 15 minutes old, leaving the 9 late ones.
        assertEquals(9, left.size());
        for (DiagnosticEntry entry : left)
            assertTrue(entry.text, entry.text.startsWith("late"));
        // Type 11 is switched off, so cleanup sent nothing.
        assertEquals(12, server.getRequests().size());
    }

    @Test
    public void missingOrMalformedAppTokenStopsTheSendAndLaterSendsAnswer9999() {
        client.setAppToken("");
        try {
            // An empty token makes the first send throw instead of answering.
            client.sendHeartbeat(false);
            fail("sent without an app token");
        } catch (AppTokenException expected) {
        }
        String reply = client.sendKeyValue("k", "v");
        assertEquals(9999L, mid(reply));
        assertEquals("Missing app token", client.getMessageText(reply));
        // Neither send reached the server.
        assertEquals(0, server.getRequests().size());

        client.setAppToken("bad;token");
        try {
            // A semicolon in the token is rejected while signing.
            client.signRequest(0L, "1");
            fail("signed with a malformed app token");
        } catch (AppTokenException expected) {
            assertEquals("Malformed app token", expected.getMessage());
        }
        // A good token set later lets the sends through again.
        client.setAppToken("test-token");
        assertEquals(1000L, mid(client.sendKeyValue("k", "v")));
    }

    @Test
    public void replyWithMid9999StopsTheSendAndLaterSendsAnswer9999() {
        // The server itself answers 9999, which throws like a missing token.
        server.setReplyMid(9999L);
        try {
            client.sendHeartbeat(false);
            fail("token rejection not raised");
        } catch (AppTokenException expected) {
        }
        server.setReplyMid(null);
        String reply = client.sendHeartbeat(false);
        assertEquals(9999L, mid(reply));
        assertEquals("Server rejected app token", client.getMessageText(reply));
        // After the rejection the client answers 9999 locally: only the first heartbeat reached
        // the server.
        assertEquals(1, server.getRequests().size());
    }

    @Test
    public void countAndByteLimitsPerWindowAnswer2014UnlessExempt() {
        // Parameter 119 at 2 allows two messages per window; the third answers 2014 locally.
        param(119, "2");
        assertEquals(1000L, mid(client.sendHeartbeat(false)));
        assertEquals(1000L, mid(client.sendHeartbeat(false)));
        String reply = client.sendHeartbeat(false);
        assertEquals(2014L, mid(reply));
        assertEquals("Maximum messages count reached", client.getMessageText(reply));
        assertEquals(2, server.getRequests().size());

        // With LimitsExempt set the count limit is skipped; this is the third request.
        app.getSettings().setBoolean("LimitsExempt", true);
        assertEquals(1000L, mid(client.sendHeartbeat(false)));
        app.getSettings().setBoolean("LimitsExempt", false);

        // Once the window (parameter 121) has passed, the count starts again.
        ServerClock.setServerTime(ServerClock.now() + app.getParameters().getLong(121) + 60000L);
        assertEquals(1000L, mid(client.sendHeartbeat(false)));
        assertEquals(1, (int) app.getSettings().getInt("SendMessageCount", 0));

        // Parameter 120 at 100 limits the bytes per window, and the next heartbeat answers 2014
        // for bytes.
        param(120, "100");
        reply = client.sendHeartbeat(false);
        assertEquals(2014L, mid(reply));
        assertEquals("Maximum messages bytes reached", client.getMessageText(reply));
        assertEquals(4, server.getRequests().size());
    }

    @Test
    public void failingUrlMovesToTheNextWhichIsPromotedAndFailuresResetTheList() {
        // A server started and stopped at once leaves a URL with nothing listening.
        BackendServer dead = BackendServer.start(0);
        String deadUrl = dead.getUrl();
        dead.stop();
        app.getSettings().setString("ServerUrls", deadUrl + "|" + server.getUrl());
        assertEquals(1000L, mid(client.sendHeartbeat(false)));
        assertEquals(1, server.getRequests().size());
        // After the dead URL failed, the working one is moved to the front of the list.
        assertEquals(server.getUrl(), client.getUrl(0L));
        assertEquals(deadUrl, client.getUrl(1L));

        // Parameter 159 failed sends in a row reset the list to the configured one.
        param(159, "2");
        server.setReplyMid(1500L);
        // A 1500 reply counts as a failed send; after one the list is unchanged, after the second
        // it is reset to the configured order and the count to 0.
        client.sendHeartbeat(false);
        assertEquals(server.getUrl(), client.getUrl(0L));
        client.sendHeartbeat(false);
        assertEquals(deadUrl, client.getUrl(0L));
        assertEquals(0, (int) app.getSettings().getInt("SendFailureCount", -1));

        // "-" switches a message type off: 2012 and nothing sent.
        app.getSettings().setString("ServerUrls0", "-");
        // Heartbeats are type 0, so ServerUrls0 switches them off; the request count stays at 3.
        assertEquals(2012L, mid(client.sendHeartbeat(false)));
        assertEquals(3, server.getRequests().size());
    }

    @Test
    public void replyTimeSetsTheServerClockAndAnEmptyReplyBecomes1001() {
        // Robolectric's elapsed clock stands still, which ServerClock would read as clock changes.
        app.getSettings().setBoolean("KillOnIdle", true);
        ShadowLog.clear();
        ServerClock.setServerTime(0L);
        // From a server clock of 0, the reply sets the clock to about the real time, logging the
        // set twice.
        client.sendHeartbeat(false);
        assertTrue(Math.abs(ServerClock.now() - System.currentTimeMillis()) < 5000L);
        assertEquals(2L, setServerTimeLogs());

        ServerClock.setServerTime(System.currentTimeMillis() + 30000L);
        client.sendHeartbeat(false);
        // A 30 s offset stays as it is; one more set is logged.
        assertEquals(3L, setServerTimeLogs());
        assertTrue(Math.abs(ServerClock.now() - System.currentTimeMillis() - 30000L) < 5000L);

        ServerClock.setServerTime(System.currentTimeMillis() + 3600000L);
        client.sendHeartbeat(false);
        // An hour off, the clock is brought back to the real time.
        assertTrue(Math.abs(ServerClock.now() - System.currentTimeMillis()) < 5000L);

        // The stand-in's queue path answers 200 with an empty body.
        Probe probe = new Probe();
        // The probe is type 3, so only its sends go to the queue path.
        app.getSettings().setString("ServerUrls3", server.getUrl().replace("/api", "/queue"));
        String reply = client.sendTagged(false, probe, "");
        assertEquals(1001L, mid(reply));
        // The empty 200 reply becomes id 1001 and reaches onFailure only.
        assertEquals("failure ", probe.outcome);
    }

    private long setServerTimeLogs() {
        // Counts the log lines that report the client setting the server clock.
        return ShadowLog.getLogs().stream().filter(item -> item.msg.contains("MANAGER set server time")).count();
    }

    @Test
    public void keyFromAReplyEncryptsLaterBodiesAndKivTurnsTheIvOnAndOff() throws Exception {
        server.setKey("k1", "7", true);
        // The reply hands over key "k1" with id "7" and a 16-character IV that is marked valid.
        assertEquals(1000L, mid(client.sendHeartbeat(false)));
        assertEquals("k1", client.getServerKey());
        assertEquals("7", client.getServerKeyId());
        assertTrue(client.getKeyIvValid());
        assertEquals(16, client.getKeyIv().length());

        assertEquals(1000L, mid(client.sendHeartbeat(false)));

        server.setKey("k1", "7", false);
        // With the IV turned off the client clears it, and the next send still succeeds.
        assertEquals(1000L, mid(client.sendHeartbeat(false)));
        assertFalse(client.getKeyIvValid());
        assertEquals("", client.getKeyIv());
        assertEquals(1000L, mid(client.sendHeartbeat(false)));
        assertEquals(4, server.getRequests().size());

        // A server that does not hold the key cannot read the body.
        BackendServer other = BackendServer.start(0);
        try {
            app.getSettings().setString("ServerUrls", other.getUrl());
            // The other server cannot read the encrypted body, and the client answers 2004.
            assertEquals(2004L, mid(client.sendHeartbeat(false)));
            String body = other.getRequests().get(0);
            assertFalse(body.startsWith("{"));
            // Decrypting with the key gives the heartbeat JSON, whose type is 0.
            assertTrue(Crypto.decrypt("k1", body).startsWith("{\"msg\":{\"mid\":0,"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void actionsInRepliesReachTheStoreAndHandlerOncePerOidAndDeferredOnesRunAtTheirZul() {
        // The action's zul is ten minutes ahead in seconds; its stored timestamp is the same
        // instant in milliseconds.
        long later = System.currentTimeMillis() / 1000L + 600L;
        server.queueAction("{\"act\":\"addpass\",\"oid\":7,\"tim\":3,\"zul\":" + later + "}");
        client.sendHeartbeat(false);
        ArrayList actions = app.getActionStore().getActions();
        assertEquals(1, actions.size());
        assertEquals(later * 1000L, (long) ((ActionMessage) actions.get(0)).timestamp);

        // Oid 7 was already received, so this copy is ignored; oid 5 with sta 0 adds its pass at
        // once.
        server.queueAction("{\"act\":\"addpass\",\"oid\":7}");
        server.queueAction("{\"act\":\"addpass\",\"oid\":5,\"sta\":0}");
        client.sendHeartbeat(false);
        ArrayList passes = app.getPassesTable().getPasses();
        assertEquals(1, passes.size());
        assertEquals(5L, (long) ((Pass) passes.get(0)).objectId);

        // Once its zul has come, the deferred addpass runs with its 3-minute limit.
        ServerClock.setServerTime(ServerClock.now() + 700000L);
        app.getActionHandler().processPending();
        passes = app.getPassesTable().getPasses();
        assertEquals(2, passes.size());
        // The deferred pass is found by its object id, not by its position.
        Pass deferred = (Pass) passes.get(((Pass) passes.get(0)).objectId == 7L ? 0 : 1);
        // The action's tim of 3 minutes becomes 180000 ms, and updated keeps the zul in seconds.
        assertEquals(180000L, (long) deferred.limitTime);
        assertEquals(later, (long) deferred.updated);
    }

    @Test
    public void optedOutMessagesAnswer2006WithoutSending() {
        // With these feature bits set, the six sends below answer 2006 and nothing is sent.
        app.getSettings().setLong("FeatureFlags", 16L | 128L | 256L | 512L | 1024L);
        String[] replies = { client.sendSession(), client.sendDeviceInfo(), client.sendUsage(),
            client.sendTracking("t"), client.sendPushRegistration(), client.sendRegionData() };
        for (String reply : replies)
            assertEquals(reply, 2006L, mid(reply));
        assertEquals(0, server.getRequests().size());
    }

    @Test
    public void filteredTestResultsAnswer2005AndPassiveClientsSendNothing() throws Exception {
        Session session = new Session();
        session.ssid = "Other";
        TestResult result = new TestResult();
        param(211, "finals");
        param(212, "market");
        param(213, "10.0,20.0,1000");
        param(214, "Red.*");
        param(215, "1");
        String[] expected = { "Filtered due to state", "Filtered due to type", "Filtered due to region",
            "Filtered due to SSID", "Filtered due to zero bytes", "Filtered due to zero time" };
        // Each step clears one filter cause, so the next reply names the following filter: state,
        // type, region, SSID, zero bytes, then zero time.
        for (int step = 0; step < expected.length; step++) {
            String reply = client.sendFilteredRequest(false, 1L, "g", "t", session, result);
            assertEquals(2005L, mid(reply));
            assertEquals(expected[step], client.getMessageText(reply));
            if (step == 0) result.state = 1L;
            if (step == 1) result.type = 1;
            if (step == 2) { session.latitude = 10.0; session.longitude = 20.0; }
            if (step == 3) session.ssid = "RedNet";
            if (step == 4) result.endBytes = 500L;
        }
        // With the end time set the last filter passes, and the request carries the SSID that
        // matched "Red.*".
        result.endTime = 5000L;
        assertEquals(1000L, mid(client.sendFilteredRequest(false, 1L, "g", "t", session, result)));
        assertEquals("RedNet", request(0).getString("ssi"));

        app.getSettings().setString("ClientMode", "passive");
        String reply = client.sendFilteredRequest(false, 1L, "g", "t", session, result);
        assertEquals("Passive client", client.getMessageText(reply));
        // In passive mode the send is refused locally, so the server still holds one request.
        assertEquals(1, server.getRequests().size());
    }
}
