/*
 * Adds the client's clock to every message, converting ServerClock's millisecond values to
 * seconds.
 */
package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message part with the client's clock: server time in seconds (as the replies' zul) and the
 * local time zone offset in seconds.
 */
public class ServiceInfoPayload implements PayloadWriter {

    @Override
    public void write(AppContext2 app, JSONObject target) throws JSONException {
        // Integer division truncates, so 12345 ms becomes 12. The offset is divided the same way.
        target.put("zul", ServerClock.now() / 1000L);
        target.put("tzo", ServerClock.getUtcOffset() / 1000L);
    }
}
