/*
 * Decides when to record the current cell and Wi-Fi scan results, and queues them with location
 * data. recordAll hands the work to RecordAllTask, which calls recordCell and then recordScan.
 * Each of these loads its recording conditions from the parameters once, compares the current
 * readings with the last recorded ones, and queues only what changed unless told to record
 * everything. The last recorded cell is kept in fields and mirrored into the settings so that
 * loadSettings can restore it. startScanRecording launches a ScanRecordingThread, which reads
 * scanStartTicks, scanDuration and scanFrequency and turns recordOnlyChanges off until it ends or
 * stopScanRecording interrupts it.
 */
package com.drasafen.redpocketwifi;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The static app field is shared by every instance and is read directly by RecordAllTask and
 * ScanRecordingThread. Each constructor call overwrites it.
 */
public class ScanRecorder  {
    //class members
    static  AppContext2 app = null;

    //private members
    private static HashMap recentScans = null;

    /**
     * This is a tri-state flag: null until the conditions are loaded, false when every scan
     * threshold is zero, and true when at least one threshold is active.
     */
    private Boolean scanInitialized = null;
    private Long scanMaxAge = 0L;
    private Integer scanMaxRssiChange = 0;
    private Long scanMaxPressureDelta = 0L;
    private Long scanMaxDistance = 0L;
    private ArrayList scanFilterList = null;
    /**
     * Uses the same tri-state as scanInitialized, but for the cell conditions, which include the
     * encoding check.
     */
    private Boolean cellInitialized = null;
    private Long cellMaxAge = 0L;
    private Integer cellMaxRssiChange = 0;
    private Boolean cellEncodingCheck = false;
    private Long cellMaxDistance = 0L;
    private ArrayList cellFilterList = null;
    /**
     * Details of the last recorded cell. The latitude and longitude are persisted as longs in
     * millionths of a degree.
     */
    private Long lastCellTicks = 0L;
    private String lastCellId = "";
    private Double lastCellLatitude = 0.0;
    private Double lastCellLongitude = 0.0;
    private Integer lastCellRssi = 0;
    private String lastCellEncoding = "";

    /**
     * Caps on pending cell records and stored scan records. Once a cap is reached, recordCell and
     * recordScan still run their tests but queue nothing.
     */
    private Long maxCellRecords = 1000L;
    private Long maxScanRecords = 1000L;

    ScanRecordingThread scanThread = null;
    Long scanStartTicks = 0L;
    /**
     * With Long.MAX_VALUE, now minus the duration stays negative, so the thread's time check keeps
     * passing until the thread is interrupted.
     */
    Long scanDuration = Long.MAX_VALUE;
    /**
     * Milliseconds between the recording thread's passes. A value of 0 or anything up to 3000
     * leaves the thread on its 3000 ms test interval.
     */
    Long scanFrequency = 0L;
    Boolean recordingScans = false;
    /**
     * Passed as onlyChanges by recordAll. The recording thread sets it to false so every call
     * records without the conditions.
     */
    Boolean recordOnlyChanges = true;

    /**
     * Number of one-second waits that recordScan allows for a fresh barometer reading.
     */
    private Integer pressureRetries = 5;


    //constructor
    public ScanRecorder(AppContext2 appContext)  {
        try {
            app = appContext;
        }
        catch (Exception ex) {
            Logger.error(ex);
        }
    }


    /**
     * Restores the recording state and the last recorded cell, using the current field values as
     * defaults for missing keys. Coordinates are divided back from millionths, so a stored
     * 47123456 becomes 47.123456.
     */
    public void loadSettings()  {
        this.recordingScans = app.getSettings().getBoolean("RecordingScans", this.recordingScans);
        this.scanDuration = app.getSettings().getLong("RecordingScansDuration", this.scanDuration);
        this.scanFrequency = app.getSettings().getLong("RecordingScansFrequency", this.scanFrequency);


        this.lastCellTicks = app.getSettings().getLong("RecordLastCellTicks", this.lastCellTicks);
        this.lastCellId = app.getSettings().getString("RecordLastCellId", this.lastCellId);
        this.lastCellLatitude = app.getSettings().getLong("RecordLastCellLatitude", NumberUtil.toLong(this.lastCellLatitude*1.0E6+0.5)) / 1.0E6;
        this.lastCellLongitude = app.getSettings().getLong("RecordLastCellLongitude", NumberUtil.toLong(this.lastCellLongitude*1.0E6+0.5)) / 1.0E6;
        this.lastCellRssi = app.getSettings().getInt("RecordLastCellRssi", this.lastCellRssi);
        this.lastCellEncoding = app.getSettings().getString("RecordLastCellEncoding", this.lastCellEncoding);
    }

    /**
     * Forgets all recording history. The conditions are reloaded and the recent-scan hash is
     * rebuilt on the next record call. The zeroed last cell is also saved, so the next recordCell
     * treats any non-empty cell id as new.
     */
    public void resetLastCell()  {
        this.scanInitialized = null;
        this.recentScans = null;

        this.cellInitialized = null;


        this.lastCellTicks = 0L;
        this.lastCellId = "";
        this.lastCellLatitude = 0.0D;
        this.lastCellLongitude = 0.0D;
        this.lastCellRssi = 0;
        this.lastCellEncoding = "";

        app.getSettings().setLong("RecordLastCellTicks", this.lastCellTicks);
        app.getSettings().setString("RecordLastCellId", this.lastCellId);
        app.getSettings().setLong("RecordLastCellLatitude", NumberUtil.toLong(this.lastCellLatitude*1.0E6+0.5));
        app.getSettings().setLong("RecordLastCellLongitude", NumberUtil.toLong(this.lastCellLongitude*1.0E6+0.5));
        app.getSettings().setInt("RecordLastCellRssi", this.lastCellRssi);
        app.getSettings().setString("RecordLastCellEncoding", this.lastCellEncoding);
        app.getSettings().save();
    }


    //public methods
    public void recordAll()  {
        // Uses recordOnlyChanges, which ScanRecordingThread turns off while it runs, so the same
        // call records everything during a recording session.
        this.startRecordAll(this.recordOnlyChanges);
    }

    /**
     * Runs the recording on an AsyncTask, so the caller returns before recordCell and recordScan
     * have run. A failure to start the task is only logged.
     */
    final void startRecordAll(Boolean onlyChanges)  {
        try {
            new RecordAllTask(this, onlyChanges).execute();
        }
        catch (Exception ex) {
            Logger.error(ex);
        }
    }

    //when onlyChanges is false the cell is always recorded, otherwise only when it changed
    public void recordCell(Boolean onlyChanges)  {
        // Nothing is recorded while the cell monitor reports an empty cell id, whatever
        // onlyChanges says.
        Boolean recordThis = false;
        if (app.getCellMonitor().getCellId().length() > 0)  {
            // Conditions are loaded once, until resetLastCell clears this flag. Any positive
            // threshold or the encoding check makes them active.
            if (this.cellInitialized == null)  {
                Logger.log("Initialize cell recording conditions");

                this.cellInitialized = false;
                this.cellMaxAge = app.getParameters().getLong(244);
                this.cellMaxRssiChange = app.getParameters().getInt(246);
                this.cellEncodingCheck = app.getParameters().getBoolean(247);
                this.cellMaxDistance = app.getParameters().getLong(245);
                this.cellFilterList = app.getParameters().getList(248);

                if (this.cellMaxAge > 0 || this.cellMaxRssiChange > 0 || this.cellEncodingCheck || this.cellMaxDistance > 0)
                    this.cellInitialized = true;
            }


            // There are three paths: forced recording, a fallback when the conditions are inactive
            // or the location is outside the filter area, and the full condition tests. In the
            // fallback, the same cell last recorded at ticks T is recorded again once now reaches
            // T + 3600000. Only the fallback keeps onlyChanges true for queueCell.
            if (onlyChanges == false)
                recordThis = true;
            else if (this.cellInitialized == false || passesFilter(this.cellFilterList) == false)  {
                // without recording conditions or outside the filter area
                // only record a new cell id or one recorded at least 1 hour ago
                if (app.getCellMonitor().getCellId().equals(this.lastCellId) == false || this.lastCellTicks <= ServerClock.now() - (1000 * 60 * 60))
                    recordThis = true;
            }
            else  {
                // From here on queueCell receives false, as it does for forced recording. The
                // tests stop at the first hit, in this order: a new cell id, age, signal change,
                // encoding change, and then distance, which is checked only while location
                // accuracy is under 1000. Example with a signal threshold of 10: a last rssi of
                // -80 and a current rssi of -92 differ by 12, so the cell is recorded.
                onlyChanges = false;

                // run the tests on the cell
                if (app.getCellMonitor().getCellId().equals(this.lastCellId) == false)
                    recordThis = true;
                else if (this.cellMaxAge > 0 && this.lastCellTicks <= ServerClock.now() - this.cellMaxAge)
                    recordThis = true;
                else if (this.cellMaxRssiChange > 0 && Math.abs(this.lastCellRssi - app.getCellMonitor().getRssi()) >= this.cellMaxRssiChange)
                    recordThis = true;
                else if (this.cellEncodingCheck && app.getCellMonitor().getEncoding().equals(this.lastCellEncoding) == false)
                    recordThis = true;
                // skip location checks when the current location accuracy
                // is too large
                else if (this.cellMaxDistance > 0 && app.getLocator().getAccuracy() < 1000 && GeoDistance.distance(this.lastCellLatitude, this.lastCellLongitude, app.getLocator().getLatitude(), app.getLocator().getLongitude()) >= this.cellMaxDistance)
                    recordThis = true;
            }
        }

        // The location is read once and reused for both the queued entry and the saved last-cell
        // state. When 1000 cells are already pending, a qualifying cell is dropped and the
        // last-cell state stays unchanged.
        if (recordThis && app.getCellRecords().getPending().size() < this.maxCellRecords)  {
            Double latitude = app.getLocator().getLatitude();
            Double longitude = app.getLocator().getLongitude();
            Long accuracy = app.getLocator().getAccuracy();
            // Each radio type the monitor reports is copied field by field into an object from the
            // cell records' factory method, instead of queuing the monitor's instance. Any missing
            // type stays null.
            CdmaCellInfo cdma = null;
            CdmaCellInfo cdmaCell = app.getCellMonitor().getCdmaCell();
            if (cdmaCell != null)  {
                cdma = app.getCellRecords().newCdmaInfo();
                cdma.operator = cdmaCell.operator;
                cdma.cellId = cdmaCell.cellId;
                cdma.lac = cdmaCell.lac;
                cdma.asu = cdmaCell.asu;
                cdma.dbm = cdmaCell.dbm;
                cdma.ecio = cdmaCell.ecio;
            }
            GsmCellInfo gsm = null;
            GsmCellInfo gsmCell = app.getCellMonitor().getGsmCell();
            if (gsmCell != null)  {
                gsm = app.getCellRecords().newGsmInfo();
                gsm.operator = gsmCell.operator;
                gsm.cellId = gsmCell.cellId;
                gsm.lac = gsmCell.lac;
                gsm.asu = gsmCell.asu;
                gsm.dbm = gsmCell.dbm;
                gsm.mcc = gsmCell.mcc;
                gsm.mnc = gsmCell.mnc;
                gsm.arfcn = gsmCell.arfcn;
                gsm.bsic = gsmCell.bsic;
                gsm.bitErrorRate = gsmCell.bitErrorRate;
            }
            LteCellInfo lte = null;
            LteCellInfo lteCell = app.getCellMonitor().getLteCell();
            if (lteCell != null)  {
                lte = app.getCellRecords().newLteInfo();
                lte.operator = lteCell.operator;
                lte.cellId = lteCell.cellId;
                lte.tac = lteCell.tac;
                lte.asu = lteCell.asu;
                lte.dbm = lteCell.dbm;
                lte.mcc = lteCell.mcc;
                lte.mnc = lteCell.mnc;
                lte.pci = lteCell.pci;
                lte.earfcn = lteCell.earfcn;
                lte.rsrq = lteCell.rsrq;
                lte.rssnr = lteCell.rssnr;
            }

            //save the last cell tested
            this.lastCellTicks = ServerClock.now();
            this.lastCellId = app.getCellMonitor().getCellId();
            this.lastCellLatitude = latitude;
            this.lastCellLongitude = longitude;
            this.lastCellRssi = app.getCellMonitor().getRssi();
            this.lastCellEncoding = app.getCellMonitor().getEncoding();

            // Persisting each value lets loadSettings restore the comparison point. Coordinates
            // are scaled by one million and offset by 0.5 before the long conversion.
            app.getSettings().setLong("RecordLastCellTicks", this.lastCellTicks);
            app.getSettings().setString("RecordLastCellId", this.lastCellId);
            app.getSettings().setLong("RecordLastCellLatitude", NumberUtil.toLong(this.lastCellLatitude*1.0E6+0.5));
            app.getSettings().setLong("RecordLastCellLongitude", NumberUtil.toLong(this.lastCellLongitude*1.0E6+0.5));
            app.getSettings().setInt("RecordLastCellRssi", this.lastCellRssi);
            app.getSettings().setString("RecordLastCellEncoding", this.lastCellEncoding);
            app.getSettings().save();

            //create a queue entry
            app.getCellRecords().queueCell(this.lastCellId, app.getCellMonitor().getOperator(), app.getCellMonitor().getNetworkType(), this.lastCellEncoding, latitude, longitude, accuracy, this.lastCellRssi, cdma, gsm, lte, onlyChanges);
        }
    }

    /**
     * Does the same job as recordCell, but for Wi-Fi. It collects the access points to record into
     * scansToRecord, then builds Scan records that share one location, one pressure and one cell
     * id. Unlike recordCell, the fallback path records every visible access point, with no
     * one-hour limit.
     */
    public void recordScan(Boolean onlyChanges)  {
        ArrayList scansToRecord = new ArrayList();
        if (app.getWifiScanner().isEnabled())  {
            // Loaded once until resetLastCell clears it. The pressure threshold takes the place of
            // recordCell's encoding check.
            if (this.scanInitialized == null)  {
                Logger.log("Initialize scan recording conditions");

                this.scanInitialized = false;
                this.scanMaxAge = app.getParameters().getLong(249);
                this.scanMaxRssiChange = app.getParameters().getInt(251);
                this.scanMaxPressureDelta = app.getParameters().getLong(252);
                this.scanMaxDistance = app.getParameters().getLong(250);
                this.scanFilterList = app.getParameters().getList(253);

                if (this.scanMaxAge > 0 || this.scanMaxRssiChange > 0 || this.scanMaxPressureDelta > 0 || this.scanMaxDistance > 0)
                    this.scanInitialized = true;
            }

            //get the current pressure
            Float pressure = 0F;
            // Pressure is used only when parameter 184 is true and the barometer is not stale by
            // parameter 185. Otherwise it stays 0, and 0 is stored in each scan.
            if (app.getParameters().getBoolean(184))  {
                if (app.getBarometer().isStale(app.getParameters().getLong(185)) == false)
                    pressure = app.getBarometer().getPressure();
                // Without a usable value, the code starts the barometer if needed and polls once a
                // second for up to pressureRetries passes. The loop leaves early only if the
                // barometer stops listening, so with the default of 5 it can hold the calling
                // thread about five seconds.
                if (pressure == 0F)  {
                    if (app.getBarometer().isListening() == false)
                        app.getBarometer().startListening();

                    Logger.log("Wait for pressure update");
                    try {
                        for (Integer i=0; i<pressureRetries; i++)  {
                            if (app.getBarometer().isStale(app.getParameters().getLong(185)) == false)
                                pressure = app.getBarometer().getPressure();
                            if (app.getBarometer().isListening() == false)
                                break;
                            Thread.sleep(1000);
                        }
                    }
                    catch (Exception ex) {
                    }
                }
                if (pressure == 0F)
                    Logger.log("No pressure available for scan");
                else
                    Logger.log("Pressure for scan " + pressure.toString() + " hPa");
            }


            ArrayList items = app.getWifiScanner().getResults(false);
            // Forced recording takes every result. The condition tests run only when the
            // conditions are active and the location passes the filter. Otherwise every result is
            // taken.
            if (onlyChanges == false)  {
                for (CachedItem item : (ArrayList<CachedItem>)items)  {
                    scansToRecord.add(item);
                }
            }
            else if (this.scanInitialized != null && this.scanInitialized && passesFilter(this.scanFilterList))  {
                // As in recordCell, entries chosen by the condition tests reach addScans with
                // onlyChanges false.
                onlyChanges = false;

                //pull in the records if not there yet
                if (this.recentScans == null)  {
                    // The static recentScans hash maps each normalized BSSID to its newest Scan.
                    // When a BSSID appears several times, the highest time wins, and on a tie the
                    // later scan in the list replaces the earlier one.
                    Logger.log("Initialize scan recording hash");

                    this.recentScans = new HashMap();
                    for (Scan scan : (ArrayList<Scan>)app.getScanRecords().getScans())  {
                        Scan previousScan = (Scan)recentScans.get(app.getFormatter().normalizeBssid(scan.bssid));
                        if (previousScan == null || previousScan.time <= scan.time)  {
                            this.recentScans.put(app.getFormatter().normalizeBssid(scan.bssid), scan);
                        }
                    }
                }

                //test the scan data against saved values
                for (CachedItem item : (ArrayList<CachedItem>)items)  {
                    // The tests stop at the first hit, in this order: unknown BSSID, age, signal
                    // change, pressure change, and then distance, with the same accuracy limit as
                    // recordCell. Scan times are in seconds, so they are multiplied by 1000 before
                    // being compared with the clock. Example with an age limit of 600000: a scan
                    // stamped 1000 is recorded again once now reaches 1600000.
                    Scan scan = (Scan)this.recentScans.get(app.getFormatter().normalizeBssid(item.bssid));
                    if (scan == null)
                        scansToRecord.add(item);
                    else if (this.scanMaxAge > 0 && scan.time * 1000 <= ServerClock.now() - this.scanMaxAge)
                        scansToRecord.add(item);
                    else if (this.scanMaxRssiChange > 0 && Math.abs(scan.rssi - item.rssi) >= this.scanMaxRssiChange)
                        scansToRecord.add(item);
                    else if (this.scanMaxPressureDelta > 0 && Math.abs(scan.pressure - pressure) >= this.scanMaxPressureDelta)
                        scansToRecord.add(item);
                    // skip location checks when the current location accuracy
                    // is too large
                    else if (this.scanMaxDistance > 0 && app.getLocator().getAccuracy() < 1000 && GeoDistance.distance(scan.latitude, scan.longitude, app.getLocator().getLatitude(), app.getLocator().getLongitude()) >= this.scanMaxDistance)
                        scansToRecord.add(item);
                }
            }
            else  {
                for (CachedItem item : (ArrayList<CachedItem>)items)  {
                    scansToRecord.add(item);
                }
            }


            Double latitude;
            Double longitude;
            Long accuracy;
            Long altitude;
            Long vertAccuracy;
            // Nothing is queued when no item qualified or when the stored scan records already
            // reach maxScanRecords. The location fields are read once for the whole batch.
            if (scansToRecord.size() > 0 && app.getScanRecords().getScans().size() < this.maxScanRecords)  {
                latitude = app.getLocator().getLatitude();
                longitude = app.getLocator().getLongitude();
                accuracy = app.getLocator().getAccuracy();
                altitude = app.getLocator().getAltitude();
                vertAccuracy = app.getLocator().getVerticalAccuracy();

                ArrayList scans = new ArrayList();
                Scan scan;
                for (CachedItem item : (ArrayList<CachedItem>)scansToRecord)  {
                    // Items with an empty BSSID are skipped, so scans can end up smaller than
                    // scansToRecord, and addScans is not called when nothing is left.
                    if (item.bssid.length() > 0)  {
                        scan = app.getScanRecords().newScan();
                        scan.bssid = item.bssid;
                        scan.ssid = item.ssid;
                        scan.latitude = latitude;
                        scan.longitude = longitude;
                        scan.accuracy = accuracy;
                        scan.altitude = altitude;
                        scan.vertAccuracy = vertAccuracy;
                        scan.pressure = pressure;
                        scan.rssi = item.rssi;
                        scan.security = item.security;
                        scan.channel = item.channel;
                        scan.cellId = app.getCellMonitor().getCellId();

                        //queue the scan
                        scans.add(scan);

                        //remember the scan in the hash of recent scans
                        if (this.recentScans != null)  {
                            // The time is set only while the hash exists, in whole seconds, so the
                            // next age test for this BSSID counts from now.
                            scan.time = ServerClock.now() / 1000;
                            this.recentScans.put(app.getFormatter().normalizeBssid(scan.bssid), scan);
                        }
                    }
                }
                if (scans.size() > 0)
                    app.getScanRecords().addScans(scans, onlyChanges);
            }
        }
    }

    /**
     * A null or empty filter list lets every location pass. Otherwise the locator decides from the
     * current position and time.
     */
    private Boolean passesFilter(ArrayList filterList)  {
        Boolean passesFilter = false;
        if (filterList == null || filterList.size() == 0)
            passesFilter = true;
        else  {
            //check if in a filtered area
            passesFilter = app.getLocator().isInFilterArea(filterList, app.getLocator().getLatitude(), app.getLocator().getLongitude(), ServerClock.now());
        }
        return passesFilter;
    }

    /**
     * Does nothing while a thread is running. A negative duration or frequency keeps the current
     * value, which resumeScanRecording relies on to reuse the restored settings. The settings are
     * saved before the thread starts, and scanStartTicks marks the start of the duration window.
     */
    public void startScanRecording(Long duration, Long frequency)  {
        if (this.scanThread == null)  {
            this.recordingScans = true;
            if (duration >= 0L)
                this.scanDuration = duration;
            if (frequency >= 0L)
                this.scanFrequency = frequency;
            app.getSettings().setBoolean("RecordingScans", this.recordingScans);
            app.getSettings().setLong("RecordingScansDuration", this.scanDuration);
            app.getSettings().setLong("RecordingScansFrequency", this.scanFrequency);
            app.getSettings().save();

            this.scanStartTicks = ServerClock.now();

            this.scanThread = new ScanRecordingThread(this);
            if (this.scanThread != null)
                this.scanThread.start();
        }
    }

    /**
     * Restarts the thread when recordingScans is true but no thread exists, for example after
     * loadSettings reads RecordingScans as true.
     */
    public void resumeScanRecording()  {
        if (this.recordingScans && this.scanThread == null)  {
            this.startScanRecording(-1L, -1L);
        }
    }

    /**
     * The interrupt makes the thread's next sleep throw, which ends its loop and restores the
     * parameters it overrode. This field is cleared immediately, without waiting for that cleanup.
     */
    public void stopScanRecording()  {
        if (this.scanThread != null)  {
            try {
                this.scanThread.interrupt();
            }
            catch (Exception ex) {}
            this.scanThread = null;
        }

        this.recordingScans = false;
        app.getSettings().setBoolean("RecordingScans", this.recordingScans);
        app.getSettings().save();
    }
}
