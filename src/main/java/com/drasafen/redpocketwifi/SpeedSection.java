/*
 * Request named "device" that adds five android.os.Build strings. These do not change for the
 * installed build, so every send repeats the same values.
 */
package com.drasafen.redpocketwifi;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device info message: the build details beyond the make and model every message carries.
 */
public class SpeedSection extends Endpoint {

    @Override
    public Long getType() {
        return 2L;
    }

    @Override
    public String getName() {
        return "device";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException {
        payload.put("brd", Build.BRAND);
        payload.put("dev", Build.DEVICE);
        payload.put("prd", Build.PRODUCT);
        payload.put("hwr", Build.HARDWARE);
        // Build.DISPLAY is the build id string shown to users.
        payload.put("bld", Build.DISPLAY);
        return true;
    }
}
