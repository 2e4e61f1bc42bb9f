/*
 * Request that sends the stored FeatureFlags value. A value never set goes out as 0.
 */
package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's settings, the opt-out flags ("flg"); the reply brings the server's settings as
 * actions.
 */
public class SettingsRequest extends Endpoint {

    @Override
    public Long getType() {
        return 18L;
    }

    @Override
    public String getName() {
        return "settings";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException {
        // SharedPreferences.getLong throws ClassCastException if the key holds a value of another
        // type.
        payload.put("flg", app.getSettings().getLong("FeatureFlags", 0L));
        return true;
    }
}
