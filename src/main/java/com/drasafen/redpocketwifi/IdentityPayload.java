package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message part with who sends it: email, user name, password and country code, each only when
 * known.
 */
public class IdentityPayload implements PayloadWriter {
    private final String email;
    private final String userName;
    private final String password;
    private final String countryCode;

    public IdentityPayload(String email, String userName, String password, String countryCode) {
        this.email = email;
        this.userName = userName;
        this.password = password;
        this.countryCode = countryCode;
    }

    @Override
    public void write(AppContext2 app, JSONObject target) throws JSONException {
        putText(target, "eml", email);
        putText(target, "usr", userName);
        putText(target, "pwd", password);
        putText(target, "cty", countryCode);
    }

    private void putText(JSONObject target, String key, String value) throws JSONException {
        if (value != null && value.length() > 0) {
            target.put(key, value);
        }
    }
}
