/*
 * Request that pairs a phone number with the code entered for it. Both strings are fixed at
 * construction and written with no format or emptiness check, and the section is always sent.
 */
package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a phone number ("cph") and the verification code the user entered for it ("cod").
 */
public class SmsCodeSection extends Endpoint {
    private final String phone;
    private final String code;

    public SmsCodeSection(String phone, String code) {
        this.phone = phone;
        this.code = code;
    }

    @Override
    public Long getType() {
        return 20L;
    }

    @Override
    public String getName() {
        return "code";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException {
        payload.put("cph", phone);
        payload.put("cod", code);
        return true;
    }
}
