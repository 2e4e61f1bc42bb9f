/*
 * Fetches traders changed since a given time, which addPayload sends as "upd". onSuccess parses
 * the reply's msg.trs array into rows made by the trader table and stores them all in one
 * addTraders call.
 */
package com.drasafen.redpocketwifi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for traders updated after a time ("upd"); stores the traders the reply carries.
 */
public class TraderSection extends Endpoint {
    private final Long since;

    public TraderSection(Long since) {
        this.since = since;
    }

    @Override
    public Long getType() {
        return 3L;
    }

    @Override
    public String getName() {
        return "traders";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException {
        payload.put("upd", since);
        return true;
    }

    // Each object of "trs" becomes a trader row, replacing any row with the same tag.
    @Override
    public void onSuccess(AppContext2 app, String response) {
        // Base handling runs before parsing, so it happens even when the reply holds no traders or
        // fails to parse.
        super.onSuccess(app, response);
        try {
            // A missing or non-object "msg" throws JSONException. A missing "trs" gives null, and
            // the method returns quietly.
            JSONArray items = new JSONObject(response).getJSONObject("msg").optJSONArray("trs");
            if (items == null) return;

            TraderTable table = app.getDatabase().getTraderTable();
            ArrayList traders = new ArrayList();
            for (int x = 0; x < items.length(); x++) {
                JSONObject item = items.getJSONObject(x);
                // Each row starts from newTrader's values, and every opt call falls back to the
                // current field. A key absent from the reply therefore keeps that value; for
                // example, an item without "rng" keeps t.range.
                Trader t = table.newTrader();
                t.name = item.optString("nam", t.name);
                t.tag = item.optString("tag", t.tag);
                t.iconUrl = item.optString("icu", t.iconUrl);
                t.iconrgb = item.optInt("rgb", t.iconrgb);
                t.termsUrl = item.optString("trm", t.termsUrl);
                t.notification = item.optString("ntf", t.notification);
                t.captive = item.optString("cap", t.captive);
                t.complex = item.optInt("cpx", t.complex);
                t.bssid = item.optString("bss", t.bssid);
                t.ssid = item.optString("ssi", t.ssid);
                t.presharedkey = item.optString("psk", t.presharedkey);
                t.security = item.optString("sec", t.security);
                t.latitude = item.optDouble("lat", t.latitude);
                t.longitude = item.optDouble("lng", t.longitude);
                t.range = item.optLong("rng", t.range);
                t.objectId = item.optLong("oid", t.objectId);
                t.updated = item.optLong("upd", t.updated);
                traders.add(t);
            }
            // Rows are stored only after the whole array has parsed. If any item is not an object,
            // the loop aborts and no rows are stored.
            table.addTraders(traders);
        } catch (JSONException ex) {
            // Parse errors are logged and swallowed, and the base onSuccess has already run by
            // this point.
            Logger.error(ex);
        }
    }
}
