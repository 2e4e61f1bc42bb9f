/*
 * Request carrying the opt-in flag fixed at construction. addPayload always returns true, so the
 * section is sent whether the flag is true or false.
 */
package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's opt-in choice ("opt").
 */
public class SettingsSection extends Endpoint {
    private final Boolean optIn;

    public SettingsSection(Boolean optIn) {
        this.optIn = optIn;
    }

    @Override
    public Long getType() {
        return 13L;
    }

    @Override
    public String getName() {
        return "optin";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException {
        payload.put("opt", optIn);
        return true;
    }
}
