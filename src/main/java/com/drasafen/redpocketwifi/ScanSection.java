/*
 * Batches pending scans and cells into one upload message. addPayload takes up to BATCH items from
 * the front of each list, serializes them and records their ids. onSuccess then deletes exactly
 * those ids from the record stores. The id lists are instance state shared by the two calls, so
 * onSuccess must follow the addPayload whose message succeeded.
 */
package com.drasafen.redpocketwifi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads pending Wi-Fi scans ("scs") and cells ("cls"), at most BATCH of each per message, and
 * removes exactly the sent ones from their stores once the server has them.
 */
public class ScanSection extends Endpoint {
    private static final Integer BATCH = 100;

    private final ArrayList scans;
    private final ArrayList cells;
    /**
     * Ids of the items in the most recently built payload. Only these are removed on success, so
     * unsent items survive.
     */
    private final ArrayList<Long> scanIds = new ArrayList<Long>();
    private final ArrayList<Long> cellIds = new ArrayList<Long>();

    public ScanSection(ArrayList scans, ArrayList cells) {
        this.scans = scans;
        this.cells = cells;
    }

    @Override
    public Long getType() {
        return 22L;
    }

    @Override
    public String getName() {
        return "scans";
    }

    @Override
    public Boolean addPayload(AppContext2 app, JSONObject payload) throws JSONException {
        // Cleared first so that a rebuilt payload never carries ids from an earlier build. Stale
        // ids would delete records that were not resent.
        scanIds.clear();
        cellIds.clear();

        JSONArray scanItems = new JSONArray();
        // Only the first BATCH entries are taken. With 250 pending scans, indices 0 to 99 are sent
        // and the rest wait for a later message. Every entry must be a Scan, or the cast throws.
        for (int x = 0; x < scans.size() && x < BATCH; x++) {
            Scan s = (Scan) scans.get(x);
            scanItems.put(new JSONObject().put("bss", s.bssid).put("ssi", s.ssid)
                .put("lat", s.latitude).put("lng", s.longitude).put("acc", s.accuracy)
                .put("alt", s.altitude).put("vac", s.vertAccuracy).put("prs", s.pressure)
                .put("sec", s.security).put("rsi", s.rssi).put("chn", s.channel)
                .put("cid", s.cellId).put("tim", s.time));
            scanIds.add(s.id);
        }

        JSONArray cellItems = new JSONArray();
        for (int x = 0; x < cells.size() && x < BATCH; x++) {
            CellRecord c = (CellRecord) cells.get(x);
            JSONObject item = new JSONObject().put("cid", c.cellId).put("opr", c.operator)
                .put("cnt", c.networkType).put("enc", c.encoding).put("lat", c.latitude)
                .put("lng", c.longitude).put("acc", c.accuracy).put("rsi", c.rssi)
                .put("tim", c.time);
            // A radio-specific block is added only when that part is present, so one cell may
            // carry none, one or several of cdma, gsm and lte.
            if (c.cdma != null) {
                item.put("cdma", new JSONObject().put("opr", c.cdma.operator)
                    .put("cid", c.cdma.cellId).put("lac", c.cdma.lac).put("asu", c.cdma.asu)
                    .put("dbm", c.cdma.dbm).put("eci", c.cdma.ecio));
            }
            if (c.gsm != null) {
                item.put("gsm", new JSONObject().put("opr", c.gsm.operator)
                    .put("cid", c.gsm.cellId).put("lac", c.gsm.lac).put("asu", c.gsm.asu)
                    .put("dbm", c.gsm.dbm).put("mcc", c.gsm.mcc).put("mnc", c.gsm.mnc)
                    .put("arf", c.gsm.arfcn).put("bsc", c.gsm.bsic).put("ber", c.gsm.bitErrorRate));
            }
            if (c.lte != null) {
                item.put("lte", new JSONObject().put("opr", c.lte.operator)
                    .put("cid", c.lte.cellId).put("tac", c.lte.tac).put("asu", c.lte.asu)
                    .put("dbm", c.lte.dbm).put("mcc", c.lte.mcc).put("mnc", c.lte.mnc)
                    .put("pci", c.lte.pci).put("ear", c.lte.earfcn).put("rsq", c.lte.rsrq)
                    .put("rsn", c.lte.rssnr));
            }
            cellItems.put(item);
            cellIds.add(c.id);
        }

        // When both lists are empty there is nothing to upload, so the section is skipped. When
        // only one has items, the other still goes out as an empty array.
        if (scanIds.size() == 0 && cellIds.size() == 0) return false;

        payload.put("scs", scanItems);
        payload.put("cls", cellItems);
        return true;
    }

    @Override
    public void onSuccess(AppContext2 app, String response) {
        // Base handling runs first. Each store is called only when ids were actually sent.
        super.onSuccess(app, response);
        if (scanIds.size() > 0) app.getScanRecords().removeScans(scanIds);
        if (cellIds.size() > 0) app.getCellRecords().removeCells(cellIds);
    }
}
