/*
 * Request of type 9, named "batch", which sends the given requests as one JSON array under "rqs".
 * The list is held by reference and read only when addPayload runs, and it must not be null.
 */
package com.drasafen.redpocketwifi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a list of requests in one message ("rqs"); an empty list sends nothing.
 */
public class BatchRequest extends Endpoint {
    private final ArrayList requests;

    public BatchRequest(ArrayList requests) {
        this.requests = requests;
    }

    @Override
    public Long getType() {
        return 9L;
    }

    @Override
    public String getName() {
        return "batch";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException {
        // Returning false for an empty list means no batch message is sent.
        if (requests.size() == 0) return false;
        payload.put("rqs", new JSONArray(requests));
        return true;
    }
}
