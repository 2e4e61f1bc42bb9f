package com.drasafen.redpocketwifi;

import org.json.JSONObject;

/**
 * Keep-alive message; it carries only the common parts, and its reply brings server time and
 * queued actions.
 */
public class HeartbeatRequest extends Endpoint {

    @Override
    public Long getType() {
        return 0L;
    }

    @Override
    public String getName() {
        return "heartbeat";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) {
        return true;
    }
}
