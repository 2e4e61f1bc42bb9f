package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one stored diagnostic and removes it from the store once the server has it.
 */
public class DiagnosticRequest extends Endpoint {
    private final DiagnosticEntry diagnostic;

    public DiagnosticRequest(DiagnosticEntry diagnostic) {
        this.diagnostic = diagnostic;
    }

    @Override
    public Long getType() {
        return 11L;
    }

    @Override
    public String getName() {
        return "diagnostic";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException {
        payload.put("cat", diagnostic.category);
        payload.put("lvl", diagnostic.level);
        payload.put("txt", diagnostic.text);
        payload.put("tms", diagnostic.timestamp);
        return true;
    }

    @Override
    public void onSuccess(AppContext2 app, String response) {
        super.onSuccess(app, response);
        app.getDiagnosticStore().removeDiagnostic(diagnostic.id);
    }
}
