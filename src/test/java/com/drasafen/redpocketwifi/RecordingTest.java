/*
 * Drives the app's recorder of Wi-Fi scans and cell records through Robolectric shadows of the
 * telephony, location, Wi-Fi and sensor services, then reads back what it queued in the cell and
 * scan stores. Each test sets the device state with the helpers at the bottom, calls the recorder,
 * and counts the pending rows. The recorder's last-cell state and the server clock are static, so
 * setUp and tearDown reset both around every test. AsyncTasks are captured in a list, not run, so
 * each test decides when the recording or upload task runs and on which thread.
 */
package com.drasafen.redpocketwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowScanResult;

/**
 * Scan and cell recording, with the device fed through Robolectric's shadows. AsyncTasks (the
 * recording and the upload it requests) are queued here and run by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Every location is built from this point; one degree of latitude is about 111 km, so the
     * offsets used below of 0.0005, 0.002 and 0.1 degrees are moves of about 56 m, 222 m and 11
     * km.
     */
    private static final double LAT = 37.7749, LNG = -122.4194;
    private static final String A = "aa:bb:cc:dd:ee:01", B = "aa:bb:cc:dd:ee:02";

    private AppContext2 app;
    private ScanRecorder recorder;
    /**
     * Synchronized because tasks are added from worker threads (the recording thread and the
     * session) while the test thread removes them in nextTask.
     */
    private final List<Runnable> tasks = Collections.synchronizedList(new ArrayList<>());
    /**
     * A shadow sensor is used because the default Robolectric SensorManager lists no pressure
     * sensor; setUp registers it so the barometer can find one.
     */
    private final Sensor pressureSensor = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
    /**
     * Incremented on each locate call, so every location carries a time later than the one before.
     */
    private long fixTime = 1000L;

    @Before
    public void setUp() {
        app = (AppContext2) RuntimeEnvironment.getApplication();
        recorder = app.getScanState();
        // From here on, every AsyncTask executed is appended to tasks instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        shadowOf(sensors()).addSensor(pressureSensor);
        // The operator "310260" is what the assertions expect in CellRecord.operator and in the
        // GSM sub-record.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("310260");
        // The hash of recent scans is static: drop what an earlier test left in it.
        recorder.resetLastCell();
    }

    @After
    public void tearDown() {
        // Stops any session a test left running, so its thread does not keep recording into the
        // next test.
        recorder.stopScanRecording();
        recorder.resetLastCell();
        // The server clock is static; returning it to 0 keeps one test's offset out of the next.
        ServerClock.setServerTime(0L);
    }

    @Test
    public void recordNowQueuesTheCellAndScansStampedWithLocationAndPressureThenSyncs() throws Exception {
        // One registered GSM cell, an unregistered LTE cell and an unregistered CDMA cell;
        // Integer.MAX_VALUE is the platform's value for an unavailable CDMA longitude and
        // latitude.
        cells(gsm(1234, -75, true), lte(98765, -100, false),
                new CellInfoCdma(0, false, 0L, new CellIdentityCdma(11, 22, 33, Integer.MAX_VALUE, Integer.MAX_VALUE, null, null),
                        new CellSignalStrengthCdma(-90, -60, -80, -60, 5)));
        locate(LAT, LNG);
        wifi(scan(A, "Home", -55), scan(B, "Cafe", -70));
        // Both scan tests set parameter 184 to 1 before recording scans.
        app.getParameters().setLong(184, 1L);

        app.getScanState().recordAll();
        // The scan waits for a fresh pressure reading, which the sensor gives once listened to.
        Thread worker = new Thread(nextTask());
        worker.start();
        waitFor(() -> app.getBarometer().isListening());
        readPressure(1013.5f);
        // The join is bounded to 10 s, so a task that never finishes fails the assertions instead
        // of hanging.
        worker.join(10000);

        ArrayList<CellRecord> cells = app.getCellRecords().getPending();
        // The three cells give one record: it takes its id and encoding from the registered GSM
        // cell and carries the LTE and CDMA cells as sub-records.
        assertEquals(1, cells.size());
        CellRecord cell = cells.get(0);
        assertEquals("1234", cell.cellId);
        assertEquals("310260", cell.operator);
        assertEquals("GSM", cell.encoding);
        assertEquals(LAT, cell.latitude, 1e-6);
        assertEquals(LNG, cell.longitude, 1e-6);
        // 12 is the accuracy set in locate, read back as a long.
        assertEquals(12L, (long) cell.accuracy);
        assertEquals(-75, (int) cell.rssi);
        // These values are the ones built in gsm(): LAC 56, ARFCN 70, BSIC 9, MCC 310, MNC 260 and
        // bit error rate 3.
        assertEquals(Arrays.asList(1234L, 56, -75, 310, 260, 70, 9, 3), Arrays.asList(cell.gsm.cellId, cell.gsm.lac,
                cell.gsm.dbm, cell.gsm.mcc, cell.gsm.mnc, cell.gsm.arfcn, cell.gsm.bsic, cell.gsm.bitErrorRate));
        assertEquals(Arrays.asList(98765L, 77, -100, 310, 410, 123, 5230, -10, 20), Arrays.asList(cell.lte.cellId,
                cell.lte.tac, cell.lte.dbm, cell.lte.mcc, cell.lte.mnc, cell.lte.pci, cell.lte.earfcn, cell.lte.rsrq, cell.lte.rssnr));
        // The CDMA record takes its cell id from the base station id (33) and its lac from the
        // network id (11); its dbm and ecio are the first two signal values.
        assertEquals(Arrays.asList(33L, 11, -90, -60), Arrays.asList(cell.cdma.cellId, cell.cdma.lac, cell.cdma.dbm, cell.cdma.ecio));
        assertEquals("310260", cell.gsm.operator);

        ArrayList<Scan> scans = app.getScanRecords().getScans();
        assertEquals(2, scans.size());
        Scan home = find(scans, A);
        assertEquals("Home", home.ssid);
        assertEquals(LAT, home.latitude, 1e-6);
        assertEquals(LNG, home.longitude, 1e-6);
        // Altitude 150 and vertical accuracy 5 come from locate, stored as longs.
        assertEquals(Arrays.asList(12L, 150L, 5L), Arrays.asList(home.accuracy, home.altitude, home.vertAccuracy));
        assertEquals(1013.5f, home.pressure, 0.01f);
        // Channel 6 is derived from the 2437 MHz frequency in scan(), "WPA2" from the capabilities
        // string, and the cell id from the registered cell recorded beside it.
        assertEquals(Arrays.asList(-55, 6, "WPA2", "1234"), Arrays.asList(home.rssi, home.channel, home.security, home.cellId));

        // The sync starts the upload of the pending records as a task of its own.
        assertEquals(1, tasks.size());
    }

    @Test
    public void cellIsRecordedWhenNewOrOldOrItsSignalEncodingOrPlaceChangedInsideTheFilterArea() {
        cells(gsm(1234, -75, true));
        locate(LAT, LNG);
        // No conditions: a new cell, then the same one only when an hour has passed.
        recorder.recordCell(true);
        cells(gsm(1234, -95, true));
        recorder.recordCell(true);
        assertEquals(1, app.getCellRecords().getPending().size());
        // 61 minutes puts the last recording of cell 1234 just over an hour back, so the unchanged
        // cell is queued again.
        later(61);
        recorder.recordCell(true);
        assertEquals(2, app.getCellRecords().getPending().size());

        // Parameters 244 to 247 and setting Param248 set the conditions; the expected counts below
        // show which changes pass them with these values.
        app.getParameters().setLong(244, 2 * 3600000L);
        app.getParameters().setLong(245, 100L);
        app.getParameters().setLong(246, 10L);
        app.getParameters().setLong(247, 1L);
        app.getSettings().setString("Param248", "0,0,1000|" + LAT + "," + LNG + ",5000");
        // The reset makes the recorder read the conditions again.
        recorder.resetLastCell();
        // Traced: the reset makes the cell new (3); nothing new stays 3; -75 to -88 is a 7 dB
        // change and stays 3; to -84 is 11 dB from the last recorded -75 and gives 4; GSM to LTE
        // gives 5; 56 m stays 5; 222 m gives 6; 180 minutes later gives 7; at 11 km no cell is
        // queued and the count stays 7.
        int[] expected = { 3, 3, 3, 4, 5, 5, 6, 7, 7 };
        Runnable[] changes = {
            () -> { },                                  // new: the reset forgot the last cell
            () -> { },                                  // nothing changed
            () -> cells(gsm(1234, -88, true)),          // 7 dB
            () -> cells(gsm(1234, -84, true)),          // 11 dB
            () -> cells(lte(1234, -84, true)),          // GSM to LTE
            () -> locate(LAT + 0.0005, LNG),            // 56 m
            () -> locate(LAT + 0.002, LNG),             // 222 m
            () -> later(180),
            () -> locate(LAT + 0.1, LNG),               // 11 km: outside the areas
        };
        // Each change is applied on top of all the ones before it, so every step is measured from
        // the last recorded state.
        for (int i = 0; i < changes.length; i++) {
            changes[i].run();
            recorder.recordCell(true);
            assertEquals("change " + i, expected[i], app.getCellRecords().getPending().size());
        }
    }

    @Test
    public void scanIsRecordedWhenItsBssidIsNewOrAgeSignalPressureOrPlacePassed() {
        locate(LAT, LNG);
        // The hidden network has an empty bssid, which must never reach the scan store.
        wifi(scan(A, "Home", -55), scan("", "Hidden", -40));
        app.getParameters().setLong(184, 1L);
        app.getParameters().setLong(185, 30 * 86400000L);
        app.getParameters().setLong(249, 2 * 3600000L);
        app.getParameters().setLong(250, 100L);
        app.getParameters().setLong(251, 10L);
        app.getParameters().setLong(252, 2L);
        app.getSettings().setString("Param253", LAT + "," + LNG + ",5000");
        // The barometer must be listening for readPressure to reach it; each later pressure change
        // starts it again for the same reason.
        app.getBarometer().startListening();
        readPressure(1000f);

        // Traced: A is new (1); unchanged stays 1; after the reset the hash is rebuilt, so A is
        // still known (1); -55 to -60 is 5 dB (1); to -66 is 11 dB (2); 1000 to 1001 hPa stays 2;
        // to 1003 hPa gives 3; 222 m gives 4; 180 minutes later gives 5.
        int[] expected = { 1, 1, 1, 1, 2, 2, 3, 4, 5 };
        Runnable[] changes = {
            () -> { },                                       // new; the empty bssid is never queued
            () -> { },                                       // nothing changed
            recorder::resetLastCell,                         // the hash is rebuilt from the pending scans
            () -> wifi(scan(A, "Home", -60)),                // 5 dB
            () -> wifi(scan(A, "Home", -66)),                // 11 dB
            () -> { app.getBarometer().startListening(); readPressure(1001f); },
            () -> { app.getBarometer().startListening(); readPressure(1003f); },
            () -> locate(LAT + 0.002, LNG),                  // 222 m
            () -> later(180),
        };
        for (int i = 0; i < changes.length; i++) {
            changes[i].run();
            recorder.recordScan(true);
            assertEquals("change " + i, expected[i], app.getScanRecords().getScans().size());
        }

        // Outside the area every result is recorded again, replacing its row of the last hour.
        locate(LAT + 0.1, LNG);
        recorder.recordScan(true);
        ArrayList<Scan> scans = app.getScanRecords().getScans();
        assertEquals(5, scans.size());
        // Only the result at the new latitude is a fresh row, and the total stays 5.
        assertEquals(1, scans.stream().filter(s -> Math.abs(s.latitude - LAT - 0.1) < 1e-6).count());
    }

    @Test
    public void nothingIsQueuedPastAThousandPendingRecords() {
        ArrayList<Scan> filler = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            Scan scan = app.getScanRecords().newScan();
            // Each filler scan gets a distinct bssid from i, for example i = 300 gives
            // "00:00:00:00:01:2c".
            scan.bssid = String.format("00:00:00:00:%02x:%02x", i / 256, i % 256);
            filler.add(scan);
        }
        app.getScanRecords().addScans(filler, false);
        app.getDatabase().openSession("test");
        // 999 cell rows are written directly in one transaction inside a database session, then
        // queueCell below adds the thousandth.
        SQLiteDatabase db = app.getDatabase().getWritableDb();
        db.beginTransaction();
        for (int i = 0; i < 999; i++)
            db.execSQL("INSERT INTO cells(cellid, time) VALUES ('', 0)");
        db.setTransactionSuccessful();
        db.endTransaction();
        app.getDatabase().endSession();
        app.getCellRecords().queueCell("", "", 0, "", 0.0, 0.0, 0L, 0, null, null, null, false);
        // The store accepts the thousandth row, so the limit stops a record only once 1000 are
        // already pending.
        assertEquals(1000, app.getCellRecords().getPending().size());

        cells(gsm(1234, -75, true));
        wifi(scan(A, "Home", -55));
        recorder.recordCell(true);
        recorder.recordScan(true);
        // Both stores already hold 1000 rows, so neither the new cell nor the new scan is queued.
        assertEquals(1000, app.getCellRecords().getPending().size());
        assertEquals(1000, app.getScanRecords().getScans().size());
        // The last cell stays the one before, so the cell is tried again next time.
        assertEquals("", app.getSettings().getString("RecordLastCellId", "x"));
    }

    @Test
    public void recordingSessionOverridesScanTimingRecordsOnMovementAndIsResumedUntilStopped() throws Exception {
        cells(gsm(1234, -75, true));
        locate(LAT, LNG);
        wifi(scan(A, "Home", -55), scan(B, "Cafe", -70));
        recorder.recordCell(true);
        recorder.recordScan(true);

        // A 600000 ms session duration; the second argument is 0.
        recorder.startScanRecording(600000L, 0L);
        assertTrue(app.getSettings().getBoolean("RecordingScans", false));
        assertEquals(600000L, (long) app.getSettings().getLong("RecordingScansDuration", 0L));
        // While the session runs, parameters 53 and 54 both read 120000; the session thread sets
        // them, so the test polls.
        waitFor(() -> app.getParameters().getLong(53) == 120000L && app.getParameters().getLong(54) == 120000L);
        // After its first test interval the session finds the device moved from 0,0 and records
        // everything again, without the conditions.
        nextTask().run();
        assertEquals(2, app.getCellRecords().getPending().size());
        // Every cell and result is queued a second time: 1 to 2 cells, 2 to 4 scans.
        assertEquals(4, app.getScanRecords().getScans().size());

        stop();
        // After stop, parameters 53 and 54 read 30000 and 60000 again.
        assertEquals(Arrays.asList(30000L, 60000L), Arrays.asList(app.getParameters().getLong(53), app.getParameters().getLong(54)));
        assertFalse(app.getSettings().getBoolean("RecordingScans", true));

        // A session saved as running is resumed at the next start, with its saved frequency.
        app.getSettings().setBoolean("RecordingScans", true);
        // loadSettings must run first so resumeScanRecording sees the saved running flag and the
        // 200000 ms frequency.
        app.getSettings().setLong("RecordingScansFrequency", 200000L);
        recorder.loadSettings();
        recorder.resumeScanRecording();
        waitFor(() -> app.getParameters().getLong(53) == 200000L);
        stop();
        assertEquals(30000L, (long) app.getParameters().getLong(53));
    }

    @Test
    public void lastCellSurvivesARestartAndAnUploadAnswered2012ForgetsIt() throws Exception {
        cells(gsm(1234, -75, true));
        wifi(scan(A, "Home", -55));
        // As an earlier run saved it, minutes ago.
        app.getSettings().setString("RecordLastCellId", "1234");
        // 300000 ms is five minutes before the current server time.
        app.getSettings().setLong("RecordLastCellTicks", ServerClock.now() - 300000L);
        recorder.loadSettings();
        recorder.recordCell(true);
        // The last cell loaded from settings is 1234, five minutes old, so the same cell is not
        // queued.
        assertEquals(0, app.getCellRecords().getPending().size());

        recorder.recordScan(true);
        // "-" for ServerUrls switches the upload off, so the sync discards the pending scan and
        // clears the saved last cell instead of sending.
        app.getSettings().setString("ServerUrls", "-");
        app.getSyncManager().requestSync(false);
        nextTask().run();
        assertEquals(0, app.getScanRecords().getScans().size());
        assertEquals("", app.getSettings().getString("RecordLastCellId", "x"));
        recorder.recordCell(true);
        assertEquals(1, app.getCellRecords().getPending().size());
        // Recording the cell saves its id as the last cell again.
        assertEquals("1234", app.getSettings().getString("RecordLastCellId", ""));
    }

    /** Stops the recording session and waits for its thread to end. */
    private void stop() throws InterruptedException {
        // The session thread is read before stopping, since the recorder may drop its reference
        // once stopped.
        Thread session = recorder.scanThread;
        // An interrupt that comes while the thread saves settings is lost (commit swallows it):
        // stop it once it sleeps in its loop.
        waitFor(() -> session.getState() == Thread.State.TIMED_WAITING);
        recorder.stopScanRecording();
        session.join(5000);
        // A session still alive after 5 s means the interrupt was lost.
        assertFalse(session.isAlive());
    }

    /** Server time moves on by the minutes given. */
    private static void later(long minutes) {
        // For example later(180) adds 10,800,000 ms.
        ServerClock.setServerTime(ServerClock.now() + minutes * 60000L);
    }

    private SensorManager sensors() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Every listener on the pressure sensor receives one event whose single value is the pressure
     * in hPa.
     */
    private void readPressure(float hPa) {
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(pressureSensor).setValues(new float[] { hPa }).setTimestamp(1L).build());
    }

    private void cells(CellInfo... cells) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(Arrays.asList(cells));
    }

    /**
     * Only the cell id, signal and registered flag vary; every other identity field is fixed so
     * the assertions can compare exact values.
     */
    private static CellInfo gsm(int cid, int rssi, boolean registered) {
        return CellInfoGsmBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(cid).setLac(56).setArfcn(70).setBsic(9)
                        .setMcc("310").setMnc("260").build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).setBer(3).build()).build();
    }

    /**
     * The LTE signal's rssi is fixed at -60; the given value is the RSRP.
     */
    private static CellInfo lte(int ci, int rsrp, boolean registered) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(ci).setTac(77).setPci(123).setEarfcn(5230)
                        .setMcc("310").setMnc("410").build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRssi(-60).setRsrp(rsrp).setRsrq(-10)
                        .setRssnr(20).build()).build();
    }

    private void locate(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Accuracy 12, altitude 150 and vertical accuracy 5 are what the assertions on cells and
        // scans expect.
        location.setAccuracy(12f);
        location.setAltitude(150.0);
        location.setVerticalAccuracyMeters(5f);
        location.setTime(fixTime++);
        // Only the GPS provider's last known location is set.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private void wifi(ScanResult... results) {
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(results));
    }

    private static ScanResult scan(String bssid, String ssid, int rssi) {
        // The capabilities string holds WPA2 and the frequency is 2437 MHz, which the recorder
        // turns into security "WPA2" and channel 6.
        return ShadowScanResult.newInstance(ssid, bssid, "[WPA2-PSK-CCMP][ESS]", rssi, 2437);
    }

    private static Scan find(ArrayList<Scan> scans, String bssid) {
        for (Scan scan : scans)
            if (scan.bssid.equals(bssid))
                return scan;
        // A missing bssid fails the test with a message rather than a null dereference later.
        throw new AssertionError("no scan of " + bssid);
    }

    /** The next queued AsyncTask, waiting up to 10 s for it. */
    private Runnable nextTask() throws InterruptedException {
        // A task is queued only when an AsyncTask is executed, which may happen on another thread,
        // so the list is polled.
        waitFor(() -> !tasks.isEmpty());
        return tasks.remove(0);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times every 50 ms, about 10 s, stopping early once the condition
        // holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        // The final check turns a timeout into a failed assertion.
        assertTrue(condition.getAsBoolean());
    }
}
