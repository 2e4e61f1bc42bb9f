package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one named value: "key" and "val".
 */
public class KeyValueRequest extends Endpoint {
    private final String key;
    private final String value;

    public KeyValueRequest(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public Long getType() {
        return 1L;
    }

    @Override
    public String getName() {
        return "keyvalue";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException {
        payload.put("key", key);
        payload.put("val", value);
        return true;
    }
}
