/*
 * Contract for the parts added to every outgoing message: each implementation puts its keys into
 * the given object and may throw JSONException.
 */
package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One common part of every server message: writes its facts into the message object.
 */
public interface PayloadWriter {
    void write(AppContext2 app, JSONObject target) throws JSONException;
}
