package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the usage totals that EventLogger keeps: bytes and milliseconds transferred, and the count
 * of each event ("evs").
 */
public class UsageRequest extends Endpoint {
    /**
     * Each name here is reported under its own key and read from the setting "Event" plus that
     * name. A new name is sent as 0 until something stores that counter.
     */
    private static final String[] EVENTS = { "Transfer", "Gcm", "DeviceIdChange", "Contacted",
        "WalledGarden", "InternetReachable" };

    @Override
    public Long getType() {
        return 7L;
    }

    @Override
    public String getName() {
        return "usage";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException {
        SettingsStore settings = app.getSettings();
        JSONObject events = new JSONObject();
        for (String event : EVENTS) {
            events.put(event, settings.getLong("Event" + event, 0L));
        }
        payload.put("byt", settings.getLong("TransferBytes", 0L));
        payload.put("tmt", settings.getLong("TransferMillis", 0L));
        payload.put("evs", events);
        return true;
    }
}
