package com.drasafen.redpocketwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import backend.BackendServer;

/**
 * Server actions, push messages, the background service and receiver, the walled-garden check and
 * the approval state, each run from the app the host started.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsAndPushTest {

    /**
     * push() sends this action with the app's package as its category, so the app's push receiver
     * matches it.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final AppContext2 app = (AppContext2) RuntimeEnvironment.getApplication();
    /**
     * Oids of probe commands in the order they ran, filled by the handler that registerProbe adds.
     */
    private final ArrayList<Long> ran = new ArrayList<>();
    /**
     * Null until startServer runs; tearDown stops it only when set.
     */
    private BackendServer server = null;

    // Robolectric's elapsed clock stands still while the wall clock runs, which ServerClock
    // would take for clock changes; this setting makes it keep no baseline.
    @Before
    public void setUp() {
        app.getSettings().setBoolean("KillOnIdle", true);
    }

    // Background sends end before the next test's app starts.
    @After
    public void tearDown() throws InterruptedException {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // waitFor gives up after about 10 s, so tasks that never finish fail the teardown instead
        // of hanging it.
        waitFor(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty());
        if (server != null)
            server.stop();
    }

    // The app talks to a server stand-in on 127.0.0.1.
    private BackendServer startServer() {
        // Port 0 picks a free port, which getUrl reports. Setting only "ServerUrls" sends every
        // message type there.
        server = BackendServer.start(0);
        app.getSettings().setString("ServerUrls", server.getUrl());
        app.getServerConnection().setAppToken("test-token");
        return server;
    }

    // A "probe" command whose runs are recorded by oid.
    private void registerProbe() {
        // Records the command's oid, or 0 when the JSON has none.
        app.getActionHandler().register("probe", (action, command, json) -> ran.add(json.optLong("oid")));
    }

    private ActionMessage action(String json) throws Exception {
        // "act" is required, because getString throws when it is absent; "oid" defaults to 0.
        ActionMessage action = app.getActionStore().newAction();
        JSONObject object = new JSONObject(json);
        action.action = object.getString("act");
        action.json = json;
        action.id = object.optLong("oid", 0L);
        return action;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for at most 500 rounds, then asserts once more so a timeout fails the
        // test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    private long heartbeats() {
        // Matches the raw request text, so it relies on the exact serialization
        // "\"mes\":\"heartbeat\"" with no spaces.
        return server.getRequests().stream().filter(r -> r.contains("\"mes\":\"heartbeat\"")).count();
    }

    private Intent push(String from, String action) {
        Intent intent = new Intent(RECEIVE).addCategory(app.getPackageName()).putExtra("from", from).putExtra("action", action);
        app.sendBroadcast(intent);
        // Runs the main looper so the receiver has handled the broadcast before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        // Keeps overwriting, so the newest broadcast with the action wins.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                last = intent;
        return last;
    }

    private Pass pass(Long objectId) {
        // Compared with equals because the ids are Long objects, and == would compare references
        // outside the small cached range.
        for (Object item : app.getPassesTable().getPasses())
            if (((Pass) item).objectId.equals(objectId))
                return (Pass) item;
        return null;
    }

    @Test
    public void anActionInTheServersReplyReachesThePassHandlerTheAppRegistered() {
        startServer().queueAction("{\"act\":\"addpass\",\"oid\":5,\"sta\":10}");
        // The queued action comes back in the reply to this heartbeat, whose message id is 1000.
        assertEquals(1000L, (long) app.getServerConnection().getMessageId(app.getServerConnection().sendHeartbeat(false)));
        // The "sta" of 10 is stored as 10000, from seconds to milliseconds. The store is empty
        // afterward because the action ran at once.
        assertEquals(10000L, (long) pass(5L).start);
        assertTrue(app.getActionStore().getActions().isEmpty());
    }

    @Test
    public void removepassInALaterReplyRemovesThePassThatAnAddpassWithTheSameOidAdded() {
        startServer().queueAction("{\"act\":\"addpass\",\"oid\":4102,\"sta\":5}");
        app.getServerConnection().sendHeartbeat(false);
        assertNotNull(pass(4102L));
        // The second heartbeat's reply carries a removepass for the same oid as the pass added by
        // the first.
        server.queueAction("{\"act\":\"removepass\",\"oid\":4102}");
        app.getServerConnection().sendHeartbeat(false);
        assertTrue(app.getPassesTable().getPasses().isEmpty());
    }

    @Test
    public void passHandlerScalesAddpassKeepsMissingLimitsAndRemovesOneOrAllPasses() throws Exception {
        ActionHandler handler = app.getActionHandler();
        // Command names match regardless of case, so "AddPass" reaches the addpass handler.
        assertTrue(handler.execute(action("{\"act\":\"AddPass\",\"oid\":1,\"sta\":100,\"dur\":30,\"rpt\":3,"
                + "\"tim\":2,\"byt\":500,\"sid\":\"a|b\",\"rom\":true,\"zul\":77}")));
        assertTrue(handler.execute(action("{\"act\":\"addpass\",\"oid\":2}")));
        Pass full = pass(1L);
        // Scaling traced: sta 100 gives 100000 ms, dur 30 gives 1800000 ms (minutes), and tim 2
        // gives 120000 ms. rpt, byt, sid and rom are kept as given, and zul becomes updated.
        assertEquals(100000L, (long) full.start);
        assertEquals(1800000L, (long) full.duration);
        assertEquals(3L, (long) full.repeat);
        assertEquals(120000L, (long) full.limitTime);
        assertEquals(500L, (long) full.limitBytes);
        assertEquals("a|b", full.limitSsids);
        assertEquals(Boolean.TRUE, full.roaming);
        assertEquals(77L, (long) full.updated);
        Pass bare = pass(2L);
        // An absent dur, tim or byt becomes Long.MAX_VALUE, and an absent rom stays null.
        assertEquals(Long.MAX_VALUE, (long) bare.duration);
        assertEquals(Long.MAX_VALUE, (long) bare.limitTime);
        assertEquals(Long.MAX_VALUE, (long) bare.limitBytes);
        assertNull(bare.roaming);

        // An unknown command is not handled; an addpass without oid stores nothing.
        assertFalse(handler.execute(action("{\"act\":\"nosuch\",\"oid\":3}")));
        // Reported as handled although nothing is stored, so the count stays at 2.
        assertTrue(handler.execute(action("{\"act\":\"addpass\",\"sta\":1}")));
        assertEquals(2, app.getPassesTable().getPasses().size());

        assertTrue(handler.execute(action("{\"act\":\"removepass\",\"oid\":1}")));
        assertNull(pass(1L));
        assertNotNull(pass(2L));
        // A removepass without an oid clears every pass.
        assertTrue(handler.execute(action("{\"act\":\"removepass\"}")));
        assertTrue(app.getPassesTable().getPasses().isEmpty());
    }

    @Test
    public void dueActionsRunInTimestampOrderAndLaterOnesWaitInTheStore() throws Exception {
        registerProbe();
        // "zul" is in seconds here. a and b are 20 and 10 s overdue, while c and d are due in 100
        // and 50 s.
        long now = ServerClock.now() / 1000L;
        ActionMessage a = action("{\"act\":\"probe\",\"oid\":1,\"zul\":" + (now - 20) + "}");
        ActionMessage b = action("{\"act\":\"probe\",\"oid\":2,\"zul\":" + (now - 10) + "}");
        ActionMessage c = action("{\"act\":\"probe\",\"oid\":3,\"zul\":" + (now + 100) + "}");
        ActionMessage d = action("{\"act\":\"probe\",\"oid\":4,\"zul\":" + (now + 50) + "}");
        assertFalse(app.getActionHandler().isDeferred(a));
        assertTrue(app.getActionHandler().isDeferred(c));
        // Enqueued out of order; processPending runs the due a then b and leaves c and d stored.
        app.getActionHandler().enqueue(new ArrayList<>(Arrays.asList(c, b, d, a)));
        app.getActionHandler().processPending();
        assertEquals(Arrays.asList(1L, 2L), ran);
        assertEquals(2, app.getActionStore().getActions().size());

        // Moving server time 200 s ahead makes c and d due; they run in zul order, d (now+50)
        // before c (now+100).
        ServerClock.setServerTime(ServerClock.now() + 200000L);
        try {
            app.getActionHandler().processPending();
        } finally {
            // Reset in finally so a shifted clock cannot leak into other tests.
            ServerClock.setServerTime(0L);
        }
        assertEquals(Arrays.asList(1L, 2L, 4L, 3L), ran);
        assertTrue(app.getActionStore().getActions().isEmpty());

        List<ActionMessage> list = new ArrayList<>(Arrays.asList(c, b, d, a));
        // Both comparators sort by zul ascending, whatever the input order.
        Collections.sort(list, new TimestampComparatorA(app.getServerConnection()));
        assertEquals(Arrays.asList(a, b, d, c), list);
        list = new ArrayList<>(Arrays.asList(d, c, a, b));
        Collections.sort(list, new TimestampComparatorB(app.getServerConnection()));
        assertEquals(Arrays.asList(a, b, d, c), list);
    }

    @Test
    public void pushFromAListedSenderRunsItsActionStartsTheServiceBroadcastsAndAcknowledges() throws Exception {
        startServer();
        // "Param242" lists the accepted push senders, separated by '|'; "222" is the second of
        // them.
        app.getSettings().setString("Param242", "111|222");
        String action = "{\"act\":\"addpass\",\"oid\":9,\"sta\":1}";
        Intent intent = push("222", action);
        assertTrue(shadowOf(app).getReceiversForIntent(intent).get(0) instanceof GcmReceiver);

        assertEquals(1000L, (long) pass(9L).start);
        // The push also starts BxService and leaves the receiver state switched off.
        assertEquals(BxService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(app.getReceiverState().isEnabled());
        Intent received = lastBroadcast("com.bandwidthx.ACTION_RECEIVED");
        // The broadcast extra holds the action passed through Crypto.encode, not the raw text.
        assertEquals(Crypto.encode(action), received.getStringExtra("ACTION"));
        assertEquals(1L, (long) app.getSettings().getLong("EventGcm", 0L));
        // The acknowledgement is sent in the background, so the test waits for a contact before
        // counting exactly one heartbeat.
        waitFor(() -> app.getServerConnection().getLastContactTime() > 0L);
        assertEquals(1L, heartbeats());
    }

    @Test
    public void pushIgnoresOtherSendersDecryptsServerKeyActionsDefersLaterOnesAndChecksOnEmpty() throws Exception {
        startServer();
        registerProbe();
        app.getSettings().setString("Param242", "111");

        // "999" is not in "Param242", so nothing runs, nothing is broadcast and no service starts.
        push("999", "{\"act\":\"probe\",\"oid\":1}");
        assertTrue(ran.isEmpty());
        assertNull(lastBroadcast("com.bandwidthx.ACTION_RECEIVED"));
        assertNull(shadowOf(app).getNextStartedService());

        // An action encrypted with the server key; the server knows the key too.
        ApiClient client = app.getServerConnection();
        // Client and server get the same key values, so the server can handle the acknowledgement
        // this push triggers.
        client.setServerKey("push-key", "7");
        server.setKey("push-key", "7", false);
        String plain = "{\"act\":\"probe\",\"oid\":2}";
        // The encrypted push is decrypted before it runs, and the broadcast carries the decrypted
        // text.
        push("111", Crypto.encrypt(client.getServerKey(), client.getKeyIv(), plain, false));
        assertEquals(Arrays.asList(2L), ran);
        assertEquals(Crypto.encode(plain), lastBroadcast("com.bandwidthx.ACTION_RECEIVED").getStringExtra("ACTION"));
        assertNotNull(shadowOf(app).getNextStartedService());

        // An action due later waits in the store; with the service running none is started.
        ServiceController<BxService> service = Robolectric.buildService(BxService.class).create();
        try {
            // Due 100 s ahead, so it is stored instead of run.
            push("111", "{\"act\":\"probe\",\"oid\":3,\"zul\":" + (ServerClock.now() / 1000L + 100) + "}");
            assertEquals(Arrays.asList(2L), ran);
            // getActions returns plain objects, hence the cast.
            assertEquals(3L, (long) ((ActionMessage) app.getActionStore().getActions().get(0)).id);
            assertNull(shadowOf(app).getNextStartedService());
        } finally {
            service.destroy();
        }

        // An empty action asks the server for a check besides the acknowledgement.
        waitFor(() -> heartbeats() >= 2);
        long before = heartbeats();
        push("111", "");
        // An empty action yields two heartbeats: the acknowledgement and the check.
        waitFor(() -> heartbeats() >= before + 2);
    }

    @Test
    public void pushIdIsKeptInSettingsAndAChangeIsCounted() {
        GcmManager gcm = app.getGcmManager();
        // Repeating the same id counts nothing, while the first id set counts as a change; the
        // sequence id-1, id-1, id-2 gives 2.
        gcm.setDeviceId("id-1");
        gcm.setDeviceId("id-1");
        assertEquals(1L, (long) app.getSettings().getLong("EventDeviceIdChange", 0L));
        gcm.setDeviceId("id-2");
        assertEquals(2L, (long) app.getSettings().getLong("EventDeviceIdChange", 0L));
        assertEquals("id-2", app.getSettings().getString("GCMDeviceId", ""));
        assertEquals("id-2", gcm.getDeviceId());
    }

    @Test
    public void serviceDoesItsWorkOnStartAndWhenServerTimeChangesAndStops() throws Exception {
        registerProbe();
        // Robolectric only records the start request and does not create the service, so it is not
        // running yet.
        BxService.startService(app);
        assertEquals(BxService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A zul of 1 is long past, so this action is due at once.
        app.getActionStore().saveAction(action("{\"act\":\"probe\",\"oid\":1,\"zul\":1}"));
        assertFalse(BxService.isServiceRunning(app));
        // With no running service, resumeWork leaves the stored action unrun.
        BxService.resumeWork();
        assertTrue(ran.isEmpty());
        // Creating the service runs its start work, which runs the due probe 1.
        ServiceController<BxService> service = Robolectric.buildService(BxService.class).create();
        try {
            assertTrue(BxService.isServiceRunning(app));
            assertEquals(Arrays.asList(1L), ran);

            // The first server time from a reply resumes the work.
            ServerClock.setServerTime(0L);
            app.getActionStore().saveAction(action("{\"act\":\"probe\",\"oid\":2,\"zul\":1}"));
            startServer();
            app.getServerConnection().sendHeartbeat(false);
            // The reply to this heartbeat sets the server time, which runs the newly stored probe
            // 2.
            assertEquals(Arrays.asList(1L, 2L), ran);

            app.getServiceManager().stop();
            assertTrue(app.getServiceManager().isStopped());
            assertEquals(BxService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        } finally {
            service.destroy();
        }
        // After destroy the service no longer reports itself as running.
        assertFalse(BxService.isServiceRunning(app));
    }

    @Test
    public void bootStartsTheServiceAndTheReceiverIsSwitchedOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the main looper so the boot receiver declared for the app has handled the
        // broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BxService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        assertTrue(app.getReceiverState().isEnabled());
        // A static call that changes the state the app reports.
        BxReceiver.disable();
        assertFalse(app.getReceiverState().isEnabled());
    }

    // A local probe target answering /204, /302 and /404 with those codes.
    private HttpServer probeServer() throws Exception {
        // Bound to loopback on a free port; a backlog of 0 lets the system choose its default.
        HttpServer probe = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        probe.createContext("/", exchange -> {
            // The path's digits become the status, so "/204" answers 204.
            int code = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
            if (code == 302)
                exchange.getResponseHeaders().set("Location", "http://127.0.0.1/login");
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        probe.start();
        return probe;
    }

    private static Field probeUrl() throws Exception {
        // The field is static, so get and set take null as their target; setAccessible allows
        // access whatever the field's modifier.
        Field field = WalledGardenCheck.class.getDeclaredField("probeUrl");
        field.setAccessible(true);
        return field;
    }

    @Test
    public void walledGardenCheckMarksTheInternetReachableOnA204() throws Exception {
        HttpServer probe = probeServer();
        // Saved and restored in finally, so later tests probe the usual address.
        Object url = probeUrl().get(null);
        try {
            probeUrl().set(null, "http://127.0.0.1:" + probe.getAddress().getPort() + "/204");
            new WalledGardenCheck(app).start();
            // start runs the check in the background, so the test waits for the counter to reach
            // 1.
            waitFor(() -> app.getSettings().getLong("EventInternetReachable", 0L) == 1L);
            assertTrue(app.getServerStatus().isInternetReachable());
        } finally {
            probeUrl().set(null, url);
            probe.stop(0);
        }
    }

    @Test
    public void walledGardenCheckReportsAWalledGardenOnOtherAnswersAndNetworkErrors() throws Exception {
        HttpServer probe = probeServer();
        // Bound and then closed at once, so connections to its port are refused and the check
        // meets a network error.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        Object url = probeUrl().get(null);
        try {
            WalledGardenCheck check = new WalledGardenCheck(app);
            // Set to true first so the test can see the check turn it off.
            app.getServerStatus().setInternetReachable(true);
            probeUrl().set(null, "http://127.0.0.1:" + probe.getAddress().getPort() + "/302");
            // A 302 redirect counts as a walled garden; it clears reachability and adds one to the
            // counter.
            assertTrue(check.checkWalledGarden());
            assertFalse(app.getServerStatus().isInternetReachable());
            assertEquals(1L, (long) app.getSettings().getLong("EventWalledGarden", 0L));

            probeUrl().set(null, "http://127.0.0.1:" + probe.getAddress().getPort() + "/404");
            // A 404 and a refused connection are reported as a walled garden too.
            assertTrue(check.checkWalledGarden());
            probeUrl().set(null, "http://127.0.0.1:" + closed.getLocalPort() + "/204");
            assertTrue(check.checkWalledGarden());
        } finally {
            probeUrl().set(null, url);
            probe.stop(0);
        }
    }

    @Test
    public void approvalKeepsAGracePeriodAfterReconnectHoldsTheDeviceAwakeAndSignsInMeanwhile() throws Exception {
        BxApproval approval = app.getApproval();
        assertEquals(BxApproval.ConnectedState.DISCONNECTED, approval.getConnectedState());
        // reconnect starts a grace period and marks approval as pending while sign-in is
        // attempted.
        approval.reconnect();
        assertTrue(approval.isInGracePeriod());
        assertTrue(approval.isPending());
        assertEquals(BxApproval.ConnectedState.ATTEMPTING_SIGN_IN, approval.getConnectedState());
        // Advances the main looper's clock by 31 s and runs the posted tasks, which ends the grace
        // period and marks the state connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(approval.isInGracePeriod());
        assertFalse(approval.isPending());
        assertEquals(BxApproval.ConnectedState.CONNECTED, approval.getConnectedState());

        approval.keepAwake();
        // The shadow returns the newest wake lock, the one keepAwake acquired.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
    }
}
