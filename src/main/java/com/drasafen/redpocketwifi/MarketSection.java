/*
 * Builds the market request. The eighteen constructor arguments are held in one array in call
 * order, and addPayload writes that array unchanged into the outgoing message. Because addPayload
 * always returns true, this section is always sent.
 */
package com.drasafen.redpocketwifi;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Market query; its 18 values go out in the order given, as the array "mkt". The reply is queued
 * for ApiClient.takeMarket.
 */
public class MarketSection extends Endpoint {
    private final Object[] values;

    public MarketSection(Boolean optional1, Double optional2, Double optional3, Long optional4,
                         JSONArray optional5, Long optional6, Integer optional7, Long optional8,
                         Integer optional9, JSONArray optional10, Long optional11, Long optional12,
                         Integer optional13, Long optional14, Integer optional15,
                         JSONArray optional16, Long optional17, Integer optional18) {
        // Only position tells the values apart: index 0 is optional1 and index 17 is optional18.
        // The order of this list must match what the server reads from "mkt".
        this.values = new Object[] { optional1, optional2, optional3, optional4, optional5,
            optional6, optional7, optional8, optional9, optional10, optional11, optional12,
            optional13, optional14, optional15, optional16, optional17, optional18 };
    }

    @Override
    public Long getType() {
        return 15L;
    }

    @Override
    public String getName() {
        return "market";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException {
        // Arrays.asList gives a list over values in the same order, which JSONArray copies.
        // Building the payload cannot come up empty, so the result is always true.
        payload.put("mkt", new JSONArray(Arrays.asList(values)));
        return true;
    }
}
