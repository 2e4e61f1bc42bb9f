package com.drasafen.redpocketwifi;

import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends which hardware the device has: Wi-Fi, telephony, GPS and barometer.
 */
public class FeaturesRequest extends Endpoint {

    @Override
    public Long getType() {
        return 10L;
    }

    @Override
    public String getName() {
        return "features";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException {
        PackageManager pm = app.getPackageManager();
        payload.put("fwi", pm.hasSystemFeature(PackageManager.FEATURE_WIFI));
        payload.put("fte", pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
        payload.put("fgp", pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS));
        payload.put("fba", pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER));
        return true;
    }
}
