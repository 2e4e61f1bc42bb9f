/*
 * Request holding one file id, fixed at construction. addPayload always returns true.
 */
package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the signatures of a file ("fid"); the reply is queued for ApiClient.takeSignatures.
 */
public class SignatureSection extends Endpoint {
    private final Long fileId;

    public SignatureSection(Long fileId) {
        this.fileId = fileId;
    }

    @Override
    public Long getType() {
        return 14L;
    }

    @Override
    public String getName() {
        return "signatures";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException {
        payload.put("fid", fileId);
        return true;
    }
}
