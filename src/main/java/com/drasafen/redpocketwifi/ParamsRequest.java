/*
 * Request that carries caller-supplied named values as a JSON object under "prm". The map is held
 * by reference, so entries added before the payload is built are sent too.
 */
package com.drasafen.redpocketwifi;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a set of named values to the server ("prm").
 */
public class ParamsRequest extends Endpoint {
    private final LinkedHashMap args;

    public ParamsRequest(LinkedHashMap args) {
        this.args = args;
    }

    @Override
    public Long getType() {
        return 36L;
    }

    @Override
    public String getName() {
        return "params";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException {
        payload.put("prm", new JSONObject(args));
        return true;
    }
}
