/*
 * Writes the app's identity into a message part: the package name, the version code as text ("0"
 * when unreadable), the version name ("" when unreadable) and the install source, all taken from
 * BuildInfo.
 */
package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message part with the app's package, version code, version name and install source.
 */
public class AppPayload implements PayloadWriter {

    @Override
    public void write(AppContext2 app, JSONObject target) throws JSONException {
        target.put("pkg", BuildInfo.getPackageName());
        target.put("ver", BuildInfo.getVersion());
        target.put("vnm", BuildInfo.getVersionName());
        target.put("src", BuildInfo.getSource());
    }
}
