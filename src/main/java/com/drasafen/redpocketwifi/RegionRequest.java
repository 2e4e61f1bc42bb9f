/*
 * Request that reports the device's stored region code and its country. Both are read from the
 * region filter when the payload is built.
 */
package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the region and country the region filter found for the device.
 */
public class RegionRequest extends Endpoint {

    @Override
    public Long getType() {
        return 12L;
    }

    @Override
    public String getName() {
        return "region";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException {
        payload.put("reg", app.getRegionFilter().getRegion());
        payload.put("rcy", app.getRegionFilter().getCountry());
        return true;
    }
}
