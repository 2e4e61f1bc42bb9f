/*
 * Adds the active network's facts to every server message. "net" comes from the device info, while
 * "wif" and "unm" come from the connectivity helper, and all are read fresh on each write.
 */
package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message part with the active network: its type (0 none, 1 Wi-Fi, 2 mobile, 3 other), whether it
 * is Wi-Fi and whether it is unmetered.
 */
public class NetworkPayload implements PayloadWriter {

    @Override
    public void write(AppContext2 app, JSONObject target) throws JSONException {
        target.put("net", app.getDeviceInfo().getNetworkType());
        target.put("wif", app.getConnectivity().isWifi());
        target.put("unm", app.getConnectivity().isUnmetered());
    }
}
