/*
 * Request that relays a payload together with its url, message id and signature. The four strings
 * are stored at construction and written together, but only when the payload has content.
 */
package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards a payload text ("pld") for a url ("url") through the server, with the message id
 * ("pmi") and signature ("sig") it was made under; an empty payload sends nothing.
 */
public class PayloadRequest extends Endpoint {
    private final String url;
    private final String payload;
    private final String messageId;
    private final String signature;

    public PayloadRequest(String url, String payload, String messageId, String signature) {
        this.url = url;
        this.payload = payload;
        this.messageId = messageId;
        this.signature = signature;
    }

    @Override
    public Long getType() {
        return 17L;
    }

    @Override
    public String getName() {
        return "payload";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject message) throws JSONException {
        // Returning false before any put leaves the message untouched and marks this section as
        // having nothing to send. A null payload throws here instead of being skipped.
        if (payload.length() == 0) return false;
        message.put("url", url);
        message.put("pld", payload);
        message.put("pmi", messageId);
        message.put("sig", signature);
        return true;
    }
}
