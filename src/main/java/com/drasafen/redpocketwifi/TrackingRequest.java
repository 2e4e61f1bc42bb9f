/*
 * Request that sends tracking events as one preformatted string. The text is fixed at construction
 * and written unchanged, and the section is always sent.
 */
package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends tracking events as text ("trk").
 */
public class TrackingRequest extends Endpoint {
    private final String trackingEvents;

    public TrackingRequest(String trackingEvents) {
        this.trackingEvents = trackingEvents;
    }

    @Override
    public Long getType() {
        return 8L;
    }

    @Override
    public String getName() {
        return "tracking";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException {
        payload.put("trk", trackingEvents);
        return true;
    }
}
