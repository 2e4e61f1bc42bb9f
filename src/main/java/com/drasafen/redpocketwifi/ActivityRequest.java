/*
 * Request of type 21, named "activity", which sends the last activity that AppState holds. Before
 * the first setActivity call, it sends the defaults -1 and 0.
 */
package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's last detected activity: its type ("aty", -1 when none) and confidence in
 * percent ("acf").
 */
public class ActivityRequest extends Endpoint {

    @Override
    public Long getType() {
        return 21L;
    }

    @Override
    public String getName() {
        return "activity";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException {
        payload.put("aty", app.getAppState().getActivityType());
        payload.put("acf", app.getAppState().getActivityConfidence());
        return true;
    }
}
