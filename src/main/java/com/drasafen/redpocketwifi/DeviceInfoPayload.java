package com.drasafen.redpocketwifi;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message part with the device's make, model and OS, and its phone and SIM identifiers.
 */
public class DeviceInfoPayload implements PayloadWriter {

    @Override
    public void write(AppContext2 app, JSONObject target) throws JSONException {
        DeviceInfo device = app.getDeviceInfo();

        target.put("man", Build.MANUFACTURER);
        target.put("mod", Build.MODEL);
        target.put("osv", Build.VERSION.RELEASE);
        target.put("sdk", Build.VERSION.SDK_INT);
        target.put("phn", device.getPhoneNumber());
        target.put("nop", device.getNetworkOperator());
        target.put("icc", device.getSimSerialNumber());
        target.put("sub", device.getSubscriberId());
        target.put("did", device.getDeviceId());
    }
}
