package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for data of a type ("typ") matching a filter ("flt").
 */
public class TypedRequest extends Endpoint {
    private final String type;
    private final String filter;

    public TypedRequest(String type, String filter) {
        this.type = type;
        this.filter = filter;
    }

    @Override
    public Long getType() {
        return 19L;
    }

    @Override
    public String getName() {
        return "typed";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException {
        // With a null value JSONObject.put drops the key instead of writing it.
        payload.put("typ", type);
        payload.put("flt", filter);
        return true;
    }
}
