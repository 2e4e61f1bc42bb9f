package com.drasafen.redpocketwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi scans through WifiManager. A scan counts as running from startScan until its results
 * arrive or the dwell (parameter 53, ms) has passed; after results the scanner waits the skip
 * (parameter 54, ms) before the next.
 */
public class WifiScanner {
    private final AppContext2 app;
    /**
     * Elapsed realtime of the last startScan, null once its results arrived.
     */
    private volatile Long scanTime = null;
    /**
     * Elapsed realtime of the last results, null before the first.
     */
    private volatile Long resultsTime = null;

    public WifiScanner(AppContext2 app) {
        this.app = app;
        // The intent's extras are not read, so every results broadcast counts as the end of the
        // running scan.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scanTime = null;
                // elapsedRealtime keeps counting through sleep and does not jump with wall-clock
                // changes, so the dwell and skip intervals hold.
                resultsTime = SystemClock.elapsedRealtime();
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    public Boolean isEnabled() {
        WifiManager wifi = wifi();
        // False also when the service cannot be obtained.
        return wifi != null && wifi.isWifiEnabled();
    }

    /**
     * The last scan's results; with rescan true a new scan is started as well.
     */
    public ArrayList<CachedItem> getResults(Boolean rescan) {
        ArrayList<CachedItem> items = new ArrayList<>();
        try {
            // Reads the results of the last completed scan. A failure, such as a null manager, is
            // logged and yields an empty or partial list.
            List<ScanResult> results = wifi().getScanResults();
            if (results != null) {
                for (ScanResult result : results) {
                    CachedItem item = new CachedItem();
                    item.bssid = result.BSSID == null ? "" : result.BSSID;
                    item.ssid = result.SSID == null ? "" : result.SSID;
                    item.security = security(result.capabilities == null ? "" : result.capabilities);
                    item.rssi = result.level;
                    item.channel = channel(result.frequency);
                    // Stamped with ServerClock.now() at the moment of reading, not with the time
                    // the scan ran.
                    item.time = ServerClock.now();
                    items.add(item);
                }
            }
        } catch (Exception ex) {
            Logger.error(ex, false);
        }
        // The rescan starts after reading, so this call still returns the previous scan's results.
        if (rescan)
            startScan();
        return items;
    }

    public void startScan() {
        try {
            // Stamped before the request, so isScanning turns true even when startScan returns
            // false; the dwell then lapses on its own.
            scanTime = SystemClock.elapsedRealtime();
            if (!wifi().startScan())
                Logger.log("Wi-Fi scan not started");
        } catch (Exception ex) {
            Logger.error(ex, false);
        }
    }

    public Boolean isScanning() {
        // Copied once into a local because the receiver may null the field between the null check
        // and the subtraction.
        Long time = scanTime;
        // Example: with parameter 53 at 10000, a scan started 4000 ms ago still counts as running
        // and one started 12000 ms ago does not.
        return time != null && SystemClock.elapsedRealtime() - time < app.getParameters().getLong(53);
    }

    public Boolean isWaiting() {
        Long time = resultsTime;
        return time != null && SystemClock.elapsedRealtime() - time < app.getParameters().getLong(54);
    }

    public Boolean isPaused() {
        return app.getSettings().getBoolean("ScansPaused", false);
    }

    /**
     * The strongest protection named in the capabilities, e.g. "[WPA2-PSK-CCMP][ESS]" gives
     * "WPA2"; "" for an open network.
     */
    private static String security(String capabilities) {
        // Checked from strongest to weakest because one string can name several, as in
        // "[WPA2-PSK-SAE-CCMP]", which gives "WPA3". "RSN" counts as WPA2 even when WPA2 is not
        // spelled out.
        if (capabilities.contains("SAE"))
            return "WPA3";
        if (capabilities.contains("WPA2") || capabilities.contains("RSN"))
            return "WPA2";
        if (capabilities.contains("WPA"))
            return "WPA";
        if (capabilities.contains("WEP"))
            return "WEP";
        return "";
    }

    /**
     * The channel number of a 2.4, 5 or 6 GHz frequency in MHz; 0 when it is none of them.
     */
    private static Integer channel(Integer frequency) {
        // 2484 lies 12 MHz past 2472, so the 5 MHz step formula below cannot produce channel 14.
        if (frequency == 2484)
            return 14;
        // Example: 2437 gives (2437 - 2407) / 5 = 6.
        if (frequency >= 2412 && frequency <= 2472)
            return (frequency - 2407) / 5;
        // Example: 5955 gives 1 and 6115 gives 33.
        if (frequency >= 5955 && frequency <= 7115)
            return (frequency - 5950) / 5;
        // Example: 5180 gives 36. A frequency between the ranges, such as 5920, falls through to
        // 0.
        if (frequency >= 5000 && frequency <= 5900)
            return (frequency - 5000) / 5;
        return 0;
    }
}
