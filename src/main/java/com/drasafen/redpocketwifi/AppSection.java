/*
 * Request of type 16, named "app", which sends one test result together with its session. Every
 * constructor value is copied unchanged into the payload, so units and encodings are those of
 * Session and TestResult. addPayload always returns true.
 */
package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one test result with its session: how it was made ("mth", "glc", "tst"), the network and
 * place of the session, and the result's state, type, byte counters and times.
 */
public class AppSection extends Endpoint {
    private final Long inMethod;
    private final String googleLocation;
    private final String testType;
    private final Session session;
    private final TestResult result;

    public AppSection(Long inMethod, String googleLocation, String testType, Session session,
                      TestResult result) {
        this.inMethod = inMethod;
        this.googleLocation = googleLocation;
        this.testType = testType;
        this.session = session;
        this.result = result;
    }

    @Override
    public Long getType() {
        return 16L;
    }

    @Override
    public String getName() {
        return "app";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException {
        payload.put("mth", inMethod);
        payload.put("glc", googleLocation);
        payload.put("tst", testType);
        // session and result must not be null; their fields are read directly, and a null would
        // throw before the message is built.
        payload.put("ssi", session.ssid);
        payload.put("bss", session.bssid);
        payload.put("slt", session.latitude);
        payload.put("sln", session.longitude);
        payload.put("sta", result.state);
        payload.put("rty", result.type);
        payload.put("sby", result.startBytes);
        payload.put("eby", result.endBytes);
        // Byte counters and times go out exactly as stored, with no conversion.
        payload.put("stm", result.startTime);
        payload.put("etm", result.endTime);
        return true;
    }
}
