/*
 * Exercises the app's SQLite store under Robolectric through the DatabaseHelper and the DAOs that
 * the application object hands out. Each test writes through a DAO and reads back through the same
 * DAO, then uses raw and exec to run SQL directly and check the stored form, which is often the
 * output of encryptString or encodeTicks. Time-dependent behaviour is driven through ServerClock:
 * a non-zero server time shifts the stamps, and tearDown sets it back to 0 so the next test starts
 * from the current time. The last tests hand-build an old-version database file so the helper's
 * upgrade, error and recreate paths run on the next DAO call.
 */
package com.drasafen.redpocketwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The local store: every table through the DatabaseHelper that the app creates at its start.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private static final String BSSID = "00:11:22:33:44:55";
    private AppContext2 app;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        app = (AppContext2) RuntimeEnvironment.getApplication();
        // The helper is the app's own instance, so DAO calls and raw SQL in a test hit the same
        // database file and the same open handle.
        db = app.getDatabase();
    }

    @After
    public void tearDown() {
        // Every test that shifts the clock relies on this reset; otherwise a stale offset would
        // leak into the time stamps of the next test.
        ServerClock.setServerTime(0L);
    }

    /**
     * Builds a mutable raw ArrayList, the form in which the DAO add, describe and remove methods
     * are called throughout these tests.
     */
    private static ArrayList list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /** First column of the first row, read from the app's database. */
    private String raw(String sql, String... args) {
        // The query runs inside an openSession/endSession pair, the same bracket the helper's
        // handles are used in elsewhere in these tests.
        db.openSession("test");
        try (Cursor c = db.getReadableDb().rawQuery(sql, args)) {
            // Returns null when no row matches; getString also turns numeric results into text, so
            // COUNT(*) comes back as "1".
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            // The session closes in finally, so a failing query or a cursor error still ends it.
            db.endSession();
        }
    }

    /** Runs a statement on the app's database. */
    private void exec(String sql, Object... args) {
        db.openSession("test");
        try {
            db.getWritableDb().execSQL(sql, args);
        } finally {
            db.endSession();
        }
    }

    private static void shiftClock(long hours) {
        // Sets an absolute server time rather than an offset: shiftClock(1) gives now plus
        // 3,600,000 ms, and shiftClock(-240) gives ten days back.
        ServerClock.setServerTime(System.currentTimeMillis() + hours * 3_600_000L);
    }

    /**
     * Only objectId, roaming and tags are set; every other field keeps the default from newPass,
     * which describePasses later prints as zeros, empty text and null.
     */
    private Pass pass(Long objectId, Boolean roaming, String tags) {
        Pass p = app.getPassesTable().newPass();
        p.objectId = objectId;
        p.roaming = roaming;
        p.tags = tags;
        return p;
    }

    @Test
    public void passesAreReplacedByObjectIdReadBackWithRoamingAndRemoved() {
        PassDao passes = app.getPassesTable();
        // Objects 1 and 2 go in first; object 2 keeps a null roaming value.
        passes.addPasses(list(pass(1L, false, "a"), pass(2L, null, "b")));
        // The last argument is the objectId (3) and the tenth is roaming (true), as the read-back
        // shows "3:true:c".
        passes.addPass(0L, 60L, 0L, 0L, 0L, "", "", "", "", true, "", "c", 5L, 3L);
        // A second pass with objectId 1 replaces the stored one, so the tags become "a2" and the
        // count stays at three.
        passes.addPasses(list(pass(1L, false, "a2")));
        TreeSet<String> seen = new TreeSet<>();
        Pass third = null;
        for (Pass p : (ArrayList<Pass>) passes.getPasses()) {
            seen.add(p.objectId + ":" + p.roaming + ":" + p.tags);
            if (p.objectId == 3L) third = p;
        }
        // A null roaming value comes back as null, not false.
        assertEquals(new TreeSet<>(Arrays.asList("1:false:a2", "2:null:b", "3:true:c")), seen);
        // The described line shows each field that the helper left unset as 0 or empty, and the
        // null roaming as "null".
        assertEquals(" \r\n    PASS: 0;0;0;0;0;;;;;null;;b", passes.describePasses(list(pass(2L, null, "b"))));

        // Removal takes the row id, not the objectId.
        passes.removePass(third.id);
        assertEquals(2, passes.getPasses().size());
        passes.removeAllPasses();
        assertEquals(0, passes.getPasses().size());
    }

    /**
     * Every scan shares one SSID and one location; only the BSSID and RSSI vary between calls.
     */
    private Scan scan(String bssid, Integer rssi) {
        Scan s = app.getScanRecords().newScan();
        s.bssid = bssid;
        s.ssid = "Cafe";
        s.latitude = 37.774929;
        s.longitude = -122.419416;
        s.rssi = rssi;
        return s;
    }

    @Test
    public void scansAreStoredEncodedReplacedWithinTheHourReadBackPlainAndRemoved() {
        ScanDao scans = app.getScanRecords();
        // The first call passes false and stores the -70 reading.
        scans.addScans(list(scan(BSSID, -70)), false);
        // With true, this same-BSSID scan replaces the earlier row instead of adding one, so that
        // BSSID ends with RSSI -60.
        scans.addScans(list(scan(BSSID, -60)), true);
        // Both aa:bb:cc calls pass false, so both rows stay, giving three rows in all.
        scans.addScans(list(scan("aa:bb:cc", -50)), false);
        scans.addScans(list(scan("aa:bb:cc", -40)), false);
        ArrayList<Scan> all = scans.getScans();
        assertEquals(3, all.size());
        Scan first = null;
        ArrayList<Long> others = new ArrayList<>();
        for (Scan s : all) {
            // Only the replaced BSSID row lands in first; the two aa:bb:cc row ids are collected
            // for removal.
            if (s.bssid.equals(BSSID)) first = s;
            else others.add(s.id);
        }
        assertEquals(-60, (int) first.rssi);
        assertEquals("Cafe", first.ssid);
        assertEquals(37.774929, first.latitude, 1e-6);
        // The zero delta shows that the longitude comes back exactly, with no rounding.
        assertEquals(-122.419416, first.longitude, 0);
        // On disk, bssid and ssid are encrypted and the latitude is encodeTicks of the value times
        // a million: 37.774929 is stored as encodeTicks(37774929).
        assertEquals(db.encryptString(BSSID) + "|" + db.encryptString("Cafe") + "|" + db.encodeTicks(37774929L),
                raw("SELECT bssid||'|'||ssid||'|'||latitude FROM availables WHERE id=?", first.id.toString()));

        // removeScans takes a list of row ids and deletes only those rows.
        scans.removeScans(others);
        assertEquals(1, scans.getScans().size());
        scans.removeAllScans();
        assertEquals(0, scans.getScans().size());
    }

    @Test
    public void postedNamesAreStoredEncodedAndARepeatedNameKeptOnceWithTheNewestTime() {
        PostedDao posteds = db.getPostedsTable();
        // The first names are stamped at the current time.
        posteds.addPosteds(list("home", "work"));
        shiftClock(1);
        // Runs an hour later: the empty name is dropped, and the two "home" entries update the
        // existing row instead of adding more.
        posteds.addPosteds(list("home", "", "home"));
        ArrayList<Posted> all = posteds.getPosteds();
        assertEquals(2, all.size());
        // Times are in seconds, so the hour shift is 3,600 s; only "home" was re-stamped past now
        // plus 3,000 s, while "work" keeps its first time.
        for (Posted p : all)
            assertEquals(p.name.equals("home"), p.time > System.currentTimeMillis() / 1000 + 3000);
        // The lookup by encrypted name finds exactly one row, so the name is stored encrypted and
        // kept once.
        assertEquals("1", raw("SELECT COUNT(*) FROM posteds WHERE name=?", db.encryptString("home")));
    }

    @Test
    public void messagesListOldestFirstAreMarkedReadAndRemoved() {
        MessagesTable messages = db.getMessagesTable();
        shiftClock(1);
        // Added first but stamped an hour ahead.
        messages.addMessage("n", "e", "later", "m", "", true);
        ServerClock.setServerTime(0L);
        // Added second with the clock back at the current time, so getMessages must order by time
        // and not by insertion.
        messages.addMessage("n", "e", "earlier", "m", "", true);
        ArrayList<Message> all = messages.getMessages();
        assertEquals(Arrays.asList("earlier", "later"), Arrays.asList(all.get(0).subject, all.get(1).subject));
        // Marks "later" read; "earlier" keeps its unread flag.
        messages.markMessageRead(all.get(1).id);
        all = messages.getMessages();
        assertEquals(Arrays.asList(true, false), Arrays.asList(all.get(0).unread, all.get(1).unread));
        messages.removeMessages();
        assertEquals(0, messages.getMessages().size());
    }

    private Frequent frequent(String bssid, Integer rssi, Long accuracy, Double latitude, Long count) {
        // The count is set on the nested counts object; every other field keeps the default from
        // newFrequent.
        Frequent f = db.getFrequentsTable().newFrequent();
        f.bssid = bssid;
        f.rssi = rssi;
        f.accuracy = accuracy;
        f.latitude = latitude;
        f.counts.count = count;
        return f;
    }

    @Test
    public void frequentsUpdateByBssidKeepingTheBetterValuesAndListByCountThenRssi() {
        FrequentsTable frequents = db.getFrequentsTable();
        // The order comes from count, then RSSI: a3 has count 9, and a2 (-60) beats a1 (-65) at
        // count 5, giving a3, a2, a1.
        frequents.addFrequents(list(frequent("a1", -70, 50L, 10.0, 5L), frequent("a2", -60, 50L, 0.0, 5L),
                frequent("a3", -80, 50L, 0.0, 9L)));
        // This a1 update has a stronger signal (-65 against -70) and a smaller accuracy (10
        // against 50), and its values are kept.
        frequents.addFrequents(list(frequent("a1", -65, 10L, 20.0, 5L)));
        // This weaker a1 update (-90, accuracy 100) leaves RSSI -65 and latitude 20.0 in place.
        frequents.addFrequents(list(frequent("a1", -90, 100L, 30.0, 5L)));
        ArrayList<Frequent> all = frequents.getFrequents();
        ArrayList<String> order = new ArrayList<>();
        // BSSIDs are read back encrypted, so each is decrypted before the order is compared.
        for (Frequent f : all)
            order.add(db.decryptString(f.bssid));
        assertEquals(Arrays.asList("a3", "a2", "a1"), order);
        assertEquals(-65, (int) all.get(2).rssi);
        assertEquals(20.0, all.get(2).latitude, 1e-6);

        // Single byte keys are read, "buc" overrides them, a day with no start is dropped.
        String json = frequents.serializeStats(frequents.parseStats("{\"cnt\":3,\"days\":[{\"dto\":10,\"dwe\":20,"
                + "\"cnt\":2,\"bda\":1,\"blu\":2,\"bdi\":3,\"bni\":4},{\"dto\":11,\"buc\":\"5,6,7,8\",\"bda\":1},{\"dto\":0}]}"));
        // A day without dwe or cnt is written with both set to 0.
        assertEquals("{\"cnt\":3,\"days\":[{\"dto\":10,\"dwe\":20,\"cnt\":2,\"buc\":\"1,2,3,4\"},"
                + "{\"dto\":11,\"dwe\":0,\"cnt\":0,\"buc\":\"5,6,7,8\"}]}", json);
        // Serialized output parses and serializes back to the same text.
        assertEquals(json, frequents.serializeStats(frequents.parseStats(json)));

        // Removal is by the plain BSSID, although the value is stored encrypted.
        frequents.removeFrequent("a2");
        assertEquals(2, frequents.getFrequents().size());
        frequents.clearFrequents();
        assertEquals(0, frequents.getFrequents().size());
    }

    private Trader trader(String name, String tag, Long updated) {
        Trader t = db.getTraderTable().newTrader();
        t.name = name;
        t.tag = tag;
        // The captive and presharedkey values vary by tag, so the test can check that each
        // trader's secrets are stored encrypted.
        t.captive = "http://portal/" + tag;
        t.presharedkey = "key-" + tag;
        t.updated = updated;
        return t;
    }

    @Test
    public void tradersAreFoundByTagKeepSecretsEncryptedAndOldOnesGoUnlessAConfigNamesThem() {
        TraderTable traders = db.getTraderTable();
        // Old1 and Old2 are stamped ten days in the past.
        shiftClock(-24 * 10);
        traders.addTraders(list(trader("Old1", "old1", 1L), trader("Old2", "old2", 2L)));
        ServerClock.setServerTime(0L);
        traders.addTraders(list(trader("Alpha", "Alpha", 100L), trader("Beta", "beta", 300L)));
        // This call stores Gamma with 200 as its last argument, below Beta's 300, so the most
        // recent update still comes from Beta.
        traders.addTrader("Gamma", "gamma", "", -1, "", "", "g", 1, "", "", 9L, 200L);

        // The tag lookup ignores case: "ALPHA" finds the row tagged "Alpha".
        Trader alpha = traders.getTraderByTag("ALPHA");
        assertEquals("Alpha", alpha.name);
        // The captive field is handed back still encrypted.
        assertEquals(db.encryptString("http://portal/Alpha"), alpha.captive);
        assertEquals(db.encryptString("key-Alpha"), raw("SELECT presharedkey FROM traders WHERE tag='Alpha'"));
        assertEquals(300L, (long) traders.getMostRecentUpdate());
        assertTrue(traders.describeTraders(list(alpha), false).startsWith(" \r\n    TRADER: Alpha;Alpha;"));

        // Removal by tag also ignores case.
        traders.removeTrader("BETA");
        // A config whose mark is "old2" keeps that trader, so the seven-day cutoff removes only
        // Old1.
        exec("INSERT INTO configs(id,items,mark,unit) VALUES(?,?,?,?)", 1, "[]", "old2", "");
        traders.removeTradersOlderThan(7L);
        // With true, describeTraders gives just the names joined by "; ".
        assertEquals("Old2; Alpha; Gamma", traders.describeTraders(traders.getTraders(), true));
    }

    @Test
    public void configsAreReadBackInIdOrderWithTheirItemsAndCoordinates() {
        // Rows go in as id 5 and then 3; the latitude is a raw integer that reads back as 1.5, so
        // it is scaled by a million.
        exec("INSERT INTO configs(id,title,enabled,items,latitude) VALUES(?,?,?,?,?)", 5, "a2", 1, "[\"x\",2]", 1500000);
        exec("INSERT INTO configs(id,enabled,items) VALUES(?,?,?)", 3, 0, "[]");
        LinkedHashMap<Long, Config> all = app.getConfigManager().getConfigs();
        // The map keys come out in id order, not insertion order.
        assertEquals(Arrays.asList(3L, 5L), new ArrayList<>(all.keySet()));
        Config read = all.get(5L);
        // The items JSON becomes a list holding "x" and 2, and enabled values of 1 and 0 read as
        // true and false.
        assertEquals(Arrays.asList("a2", "x", 2, 1.5, true, false), Arrays.asList(read.title,
                read.items.get(0), read.items.get(1), read.latitude, read.enabled, all.get(3L).enabled));
    }

    @Test
    public void cellsAreQueuedWithTheirDetailsReplacedWithinTheHourAndRemoved() {
        CellTable cells = app.getCellRecords();
        CdmaCellInfo cdma = cells.newCdmaInfo();
        cdma.cellId = 77L;
        cdma.operator = "310";
        // Queued with false, this first cell-1 record is the one the next call replaces.
        cells.queueCell("cell-1", "", 13, "LTE", 37.774929, 122.419416, 30L, -90, cdma, null, null, false);
        // With true, the same cell-1 record is replaced instead of queued twice, so its RSSI
        // becomes -80.
        cells.queueCell("cell-1", "", 13, "LTE", 37.774929, 122.419416, 30L, -80, cdma, null, null, true);
        cells.queueCell("cell-2", "", 13, "LTE", 1.0, 2.0, 30L, -70, null, null, cells.newLteInfo(), false);
        ArrayList<CellRecord> pending = cells.getPending();
        assertEquals(2, pending.size());
        // The pending order is not asserted, so the test picks cell-1 by its id.
        CellRecord c = pending.get(0).cellId.equals("cell-1") ? pending.get(0) : pending.get(1);
        // The CDMA details come back with the record, and gsm stays null because null was queued.
        assertEquals(Arrays.asList(-80, 37.774929, 122.419416, 77L, "310", null),
                Arrays.asList(c.rssi, c.latitude, c.longitude, c.cdma.cellId, c.cdma.operator, c.gsm));
        // The cell id is stored encrypted but read back plain.
        assertEquals(db.encryptString("cell-1"), raw("SELECT cellid FROM cells WHERE id=?", c.id.toString()));
        cells.removeCells(list(c.id));
        assertEquals("cell-2", ((CellRecord) cells.getPending().get(0)).cellId);
        cells.clear();
        assertEquals(0, cells.getPending().size());
    }

    @Test
    public void actionsAreSavedByIdListedByDueTimeAndRemoved() {
        ActionTable actions = app.getActionStore();
        ActionMessage later = actions.newAction();
        later.action = "addpass";
        later.timestamp = 2000L;
        ActionMessage sooner = actions.newAction();
        // Only sooner gets an explicit id; later is compared by the id that it holds after
        // saveAll.
        sooner.id = 77L;
        sooner.action = "removepass";
        sooner.timestamp = 1000L;
        actions.saveAll(list(later, sooner));
        sooner.json = "{\"oid\":77}";
        // Saving again with id 77 updates that row's JSON and adds no second row.
        actions.saveAction(sooner);
        ArrayList<ActionMessage> all = actions.getActions();
        // The list runs by timestamp, so 1000 (id 77) comes before 2000.
        assertEquals(Arrays.asList(77L, "{\"oid\":77}", later.id, "addpass"),
                Arrays.asList(all.get(0).id, all.get(0).json, all.get(1).id, all.get(1).action));
        actions.removeAction(77L);
        assertEquals(later.id, ((ActionMessage) actions.getActions().get(0)).id);
    }

    @Test
    public void feedbacksAreListedAndRemoved() {
        FeedbackTable feedbacks = app.getFeedbackStore();
        // Both rows go in through raw SQL, so reading them exercises only the FeedbackTable read
        // path.
        for (String name : new String[] { "Ann", "Bob" })
            exec("INSERT INTO feedbacks(name,email,subject,message,time) VALUES(?,?,?,?,?)", name, "a@x", "Hi", name + "!", 0);
        ArrayList<FeedbackEntry> all = feedbacks.getFeedbacks();
        assertEquals(Arrays.asList("Ann", "Ann!"), Arrays.asList(all.get(0).name, all.get(0).message));
        feedbacks.removeFeedback(all.get(0).id);
        assertEquals("Bob", ((FeedbackEntry) feedbacks.getFeedbacks().get(0)).name);
        feedbacks.removeAllFeedbacks();
        assertEquals(0, feedbacks.getFeedbacks().size());
    }

    @Test
    public void reportedErrorsBecomeDiagnosticsWithTheirTextStoredEncrypted() {
        // The entry reaches the diagnostic store only once report runs.
        app.getErrorReporter().add("Error", 1, "boom");
        app.getErrorReporter().report();
        ArrayList<DiagnosticEntry> all = app.getDiagnosticStore().getDiagnostics();
        assertEquals(Arrays.asList("Error", 1, "boom"), Arrays.asList(all.get(0).category, all.get(0).level, all.get(0).text));
        // Only the text column is checked for encryption.
        assertEquals(db.encryptString("boom"), raw("SELECT text FROM diagnostics"));
        app.getDiagnosticStore().removeDiagnostic(all.get(0).id);
        assertEquals(0, app.getDiagnosticStore().getDiagnostics().size());
    }

    @Test
    public void ticksRoundTripAndTextIsEncryptedWithTheStoredKeyOrWithout() throws Exception {
        // The round trip covers zero, a negative value and a current millisecond time.
        for (Long ticks : new Long[] { 0L, 1000L, -122419416L, System.currentTimeMillis() })
            assertEquals(ticks, db.decodeTicks(db.encodeTicks(ticks)));

        // With no key loaded, encryption matches the one-argument Crypto.encrypt.
        assertEquals(Crypto.encrypt("Home"), db.encryptString("Home"));
        assertEquals("Home", db.decryptString(Crypto.encrypt("Home")));
        assertEquals("", db.encryptString(""));
        // Text that is not ciphertext decrypts to an empty string rather than throwing.
        assertEquals("", db.decryptString("not encrypted"));

        // The key is stored in settings in encrypted form, and it takes effect only after
        // loadEncryptionKey.
        app.getSettings().setString("DatabaseKey", Crypto.encrypt("db-key"));
        db.loadEncryptionKey();
        assertEquals(Crypto.encrypt("db-key", "Home"), db.encryptString("Home"));
        assertEquals("Home", db.decryptString(Crypto.encrypt("db-key", "Home")));
    }

    /** A database file at an old version, made before the app's helper opens it again. */
    private SQLiteDatabase oldDatabase(int version) {
        // The helper's handle is released before the file is deleted, so the next DAO call reopens
        // the file and upgrades it from the version set here.
        db.releaseDatabase();
        app.deleteDatabase("BxDatabase");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("BxDatabase"), null);
        old.setVersion(version);
        return old;
    }

    @Test
    public void aVersion86DatabaseIsUpgradedTo108WithItsRowsConverted() throws Exception {
        // The key is set before the old file is built, so the values encrypted with "old-key" can
        // be decrypted during the upgrade.
        app.getSettings().setString("DatabaseKey", Crypto.encrypt("old-key"));
        SQLiteDatabase old = oldDatabase(86);
        // The shared row prefix holds the BSSID, SSID, integer latitude and longitude, accuracy
        // 20, WPA, RSSI -50 and channel 6.
        String row = "('" + BSSID + "','Cafe',37774929,-122419416,20,'WPA',-50,6,";
        old.execSQL("CREATE TABLE availables(id INTEGER PRIMARY KEY, bssid, ssid, latitude, longitude, accuracy, security, "
                + "rssi, channel, cellid, time)");
        old.execSQL("INSERT INTO availables(bssid,ssid,latitude,longitude,accuracy,security,rssi,channel,cellid,time) VALUES"
                + row + "'c1',1000)");
        old.execSQL("CREATE TABLE frequents(id INTEGER PRIMARY KEY, bssid, ssid, latitude, longitude, accuracy, security, "
                + "rssi, channel, counts, state, time)");
        old.execSQL("INSERT INTO frequents(bssid,ssid,latitude,longitude,accuracy,security,rssi,channel,counts,state,time) VALUES"
                + row + "'{\"cnt\":4}',0,1000)");
        old.execSQL("CREATE TABLE traders(id INTEGER PRIMARY KEY, name, tag, iconUrl, iconrgb, termsUrl, notification, captive, "
                + "bssid, ssid, presharedkey, security, latitude, longitude, range, rssi, complex, time, updated)");
        // A value that the old key can't decrypt stops neither its table's conversion nor the upgrade.
        old.execSQL("INSERT INTO traders(name,tag,presharedkey,time,updated) VALUES('Bad','bad','garbage',1000,5)");
        // Shop's secrets are encrypted with the old key; after the upgrade they equal the keyless
        // Crypto.encrypt form.
        old.execSQL("INSERT INTO traders(name,tag,captive,presharedkey,time,updated) VALUES('Shop','shop',?,?,1000,5)",
                new Object[] { Crypto.encrypt("old-key", "http://portal"), Crypto.encrypt("old-key", "pw") });
        old.execSQL("CREATE TABLE posteds(id INTEGER PRIMARY KEY, name, time)");
        // This posted row is gone after the upgrade.
        old.execSQL("INSERT INTO posteds(name,time) VALUES('home',1000)");
        old.execSQL("CREATE TABLE messages(id INTEGER PRIMARY KEY, name, email, subject, message, link, unread, time)");
        old.execSQL("INSERT INTO messages(subject) VALUES('kept')");
        // The handle is closed so the app's helper can open the file.
        old.close();

        // This first DAO call opens the file and runs the upgrade from version 86.
        Scan scan = (Scan) app.getScanRecords().getScans().get(0);
        assertEquals(Arrays.asList(BSSID, "Cafe", -50, 37.774929, -122.419416),
                Arrays.asList(scan.bssid, scan.ssid, scan.rssi, scan.latitude, scan.longitude));
        // The old plaintext BSSID is now stored encrypted.
        assertEquals(Crypto.encrypt(BSSID), raw("SELECT bssid FROM availables"));
        Frequent frequent = (Frequent) db.getFrequentsTable().getFrequents().get(0);
        // The count 4 comes from the old counts JSON.
        assertEquals(Arrays.asList(Crypto.encrypt(BSSID), Crypto.encrypt("Cafe"), 4L, -122.419416),
                Arrays.asList(frequent.bssid, frequent.ssid, frequent.counts.count, frequent.longitude));
        Trader trader = db.getTraderTable().getTraderByTag("shop");
        assertEquals(Arrays.asList("Shop", Crypto.encrypt("http://portal"), Crypto.encrypt("pw"), 5L),
                Arrays.asList(trader.name, trader.captive, trader.presharedkey, trader.updated));
        assertEquals(0, db.getPostedsTable().getPosteds().size());
        assertEquals("kept", ((Message) db.getMessagesTable().getMessages().get(0)).subject);
        // The file reports version 108 once the upgrade has run.
        assertEquals("108", raw("PRAGMA user_version"));
        // The five tables that the old file lacked exist after the upgrade.
        assertEquals("5", raw("SELECT COUNT(*) FROM sqlite_master WHERE name IN ('cells','actions','feedbacks','configs','diagnostics')"));
    }

    @Test
    public void anUpgradeErrorRecreatesTheTablesAndIsReportedOnTheMainThread() throws Exception {
        SQLiteDatabase old = oldDatabase(98);
        // The objectid column already exists, which makes the upgrade fail with a duplicate-column
        // error.
        old.execSQL("CREATE TABLE traders(id INTEGER PRIMARY KEY, tag TEXT, objectid INTEGER)");
        old.execSQL("INSERT INTO traders(tag) VALUES('x')");
        old.close();

        // After the failure the tables are recreated empty, so the 'x' trader is gone.
        assertEquals(0, db.getTraderTable().getTraders().size());
        assertEquals(0, app.getScanRecords().getScans().size());
        // The error waits in pendingErrors until the main looper runs.
        assertEquals(1, db.pendingErrors.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, db.pendingErrors.size());
        assertTrue(ShadowLog.getLogsForTag("RedPocketWifi").stream()
                .anyMatch(item -> String.valueOf(item.throwable).contains("duplicate column")));
        // Any thread named SendDiagnostics is joined for up to five seconds, so it does not
        // outlive this test.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("SendDiagnostics"))
                thread.join(5000);
    }

    @Test
    public void aDroppedTableIsRecreatedOnReadAndRecreatesRunAtMostDailyUnlessForced() {
        PassDao passes = app.getPassesTable();
        db.openSession("test");
        // The table is dropped behind the DAO's back.
        db.getWritableDb().execSQL("DROP TABLE passes");
        db.endSession();
        // The read recreates the missing table and returns nothing instead of failing.
        assertEquals(0, passes.getPasses().size());
        passes.addPass(0L, 60L, 0L, 0L, 0L, "", "", "", "", true, "", "c", 5L, 3L);
        assertEquals(1, passes.getPasses().size());

        exec("INSERT INTO feedbacks(name,email,subject,message,time) VALUES(?,?,?,?,?)", "Ann", "a@x", "Hi", "first", 0);
        // The upper-case table name is accepted; only passes is emptied, and feedbacks keeps its
        // row.
        db.recreateTable("PASSES");
        assertEquals(0, passes.getPasses().size());
        assertEquals(1, app.getFeedbackStore().getFeedbacks().size());
        // Unforced, the recreate is skipped here and the feedback row survives; forcing it next
        // clears every table.
        db.recreateDatabase(false);
        assertEquals(1, app.getFeedbackStore().getFeedbacks().size());
        db.recreateDatabase(true);
        assertEquals(0, app.getFeedbackStore().getFeedbacks().size());
    }
}
