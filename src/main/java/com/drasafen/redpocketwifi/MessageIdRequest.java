/*
 * Request that carries one id, fixed at construction, under "oid". addPayload always returns true,
 * so the section is sent whenever it is queued.
 */
package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the id of a server message or action ("oid"), e.g. to confirm it arrived.
 */
public class MessageIdRequest extends Endpoint {
    private final Long messageId;

    public MessageIdRequest(Long messageId) {
        this.messageId = messageId;
    }

    @Override
    public Long getType() {
        return 4L;
    }

    @Override
    public String getName() {
        return "messageid";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException {
        // The id is written as given, with no range or null check here.
        payload.put("oid", messageId);
        return true;
    }
}
