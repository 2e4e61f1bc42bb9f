/*
 * Request whose only content is the push id that the app's GCM manager holds.
 */
package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device's push (GCM) id with the server ("gcm").
 */
public class PushRequest extends Endpoint {

    @Override
    public Long getType() {
        return 6L;
    }

    @Override
    public String getName() {
        return "push";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException {
        // The id is read when the payload is built, not when the request is made, so a
        // registration finished later is still picked up.
        payload.put("gcm", app.getGcmManager().getDeviceId());
        return true;
    }
}
