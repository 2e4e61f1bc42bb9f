/*
 * Request that asks for approval of a connection at a place. All seven fields are fixed at
 * construction. Latitude, longitude and accuracy reach the message only through the overridden
 * Endpoint getters below, while addPayload adds the remaining four fields.
 */
package com.drasafen.redpocketwifi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to approve a connection at a position: the position goes out as the message's
 * location, with altitude ("alt"), heading ("hdg"), speed ("spd") and the nearby cells ("cls").
 */
public class PreapprovalRequest extends Endpoint {
    private final Double lat;
    private final Double lng;
    private final Long accuracy;
    private final Integer altitude;
    private final Long heading;
    private final Integer speed;
    private final JSONArray cells;

    public PreapprovalRequest(Double lat, Double lng, Long accuracy, Integer altitude, Long heading,
                              Integer speed, JSONArray cells) {
        this.lat = lat;
        this.lng = lng;
        this.accuracy = accuracy;
        this.altitude = altitude;
        this.heading = heading;
        this.speed = speed;
        this.cells = cells;
    }

    @Override
    public Long getType() {
        return 23L;
    }

    @Override
    public String getName() {
        return "preapproval";
    }

    @Override
    public Double getLatitude() {
        return lat;
    }

    @Override
    public Double getLongitude() {
        return lng;
    }

    @Override
    public Long getAccuracy() {
        return accuracy;
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException {
        // The location keys are not written here. Each of these four values goes in as given, and
        // cells is put as the same JSONArray object the caller passed.
        payload.put("alt", altitude);
        payload.put("hdg", heading);
        payload.put("spd", speed);
        payload.put("cls", cells);
        return true;
    }
}
