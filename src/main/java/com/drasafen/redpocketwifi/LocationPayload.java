package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message part with a position: latitude and longitude in degrees, accuracy in meters.
 */
public class LocationPayload implements PayloadWriter {
    private final Double latitude;
    private final Double longitude;
    private final Long accuracy;

    public LocationPayload(Double latitude, Double longitude, Long accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }

    @Override
    public void write(AppContext2 app, JSONObject target) throws JSONException {
        target.put("lat", latitude);
        target.put("lng", longitude);
        target.put("acc", accuracy);
    }
}
