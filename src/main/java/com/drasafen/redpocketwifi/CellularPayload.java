package com.drasafen.redpocketwifi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message part with the serving cell: id, signal, radio technology, operator and network type.
 */
public class CellularPayload implements PayloadWriter {

    @Override
    public void write(AppContext2 app, JSONObject target) throws JSONException {
        CellMonitor cell = app.getCellMonitor();

        target.put("cid", cell.getCellId());
        target.put("rsi", cell.getRssi());
        target.put("enc", cell.getEncoding());
        target.put("opr", cell.getOperator());
        target.put("cnt", cell.getNetworkType());
    }
}
