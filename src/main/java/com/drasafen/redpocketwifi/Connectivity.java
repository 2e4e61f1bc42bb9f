package com.drasafen.redpocketwifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.PowerManager;

/**
 * The state of the device's network and power: idle mode, metering and Wi-Fi.
 */
public class Connectivity {
    private final AppContext2 app;

    public Connectivity(AppContext2 app) {
        this.app = app;
    }

    public Boolean isIdle() {
        return ((PowerManager) app.getSystemService(Context.POWER_SERVICE)).isDeviceIdleMode();
    }

    /**
     * False when there is no active network.
     */
    public Boolean isUnmetered() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetwork() != null && !manager.isActiveNetworkMetered();
    }

    public Boolean isWifi() {
        return app.getDeviceInfo().getNetworkType() == 1;
    }
}
