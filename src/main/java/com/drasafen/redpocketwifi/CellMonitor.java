package com.drasafen.redpocketwifi;

import android.content.Context;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's cells from TelephonyManager: the registered cell's id, signal and radio technology,
 * and the CDMA, GSM and LTE cells as recorded (the registered one of each kind first). Without the
 * permission or the service there are no cells.
 */
public class CellMonitor {
    private final AppContext2 app;

    public CellMonitor(AppContext2 app) {
        this.app = app;
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private List<CellInfo> cells() {
        try {
            List<CellInfo> cells = telephony().getAllCellInfo();
            if (cells != null)
                return cells;
        } catch (Exception ex) {
            Logger.error(ex, false);
        }
        return new ArrayList<>();
    }

    /**
     * The registered cell of the type, else the first of it; null when there is none.
     */
    private CellInfo find(Class<? extends CellInfo> type) {
        CellInfo found = null;
        for (CellInfo cell : cells())
            if (type.isInstance(cell) && (found == null || cell.isRegistered() && !found.isRegistered()))
                found = cell;
        return found;
    }

    private CellInfo registered() {
        CellInfo cell = find(CellInfo.class);
        return cell != null && cell.isRegistered() ? cell : null;
    }

    public String getCellId() {
        CellInfo cell = registered();
        int id = cell instanceof CellInfoCdma ? ((CellInfoCdma) cell).getCellIdentity().getBasestationId()
                : cell instanceof CellInfoGsm ? ((CellInfoGsm) cell).getCellIdentity().getCid()
                : cell instanceof CellInfoLte ? ((CellInfoLte) cell).getCellIdentity().getCi() : CellInfo.UNAVAILABLE;
        return id == CellInfo.UNAVAILABLE ? "" : Integer.toString(id);
    }

    /**
     * The registered cell's signal in dBm, 0 when there is none or it is unknown.
     */
    public Integer getRssi() {
        CellInfo cell = registered();
        int dbm = cell instanceof CellInfoCdma ? ((CellInfoCdma) cell).getCellSignalStrength().getDbm()
                : cell instanceof CellInfoGsm ? ((CellInfoGsm) cell).getCellSignalStrength().getDbm()
                : cell instanceof CellInfoLte ? ((CellInfoLte) cell).getCellSignalStrength().getDbm() : CellInfo.UNAVAILABLE;
        return dbm == CellInfo.UNAVAILABLE ? 0 : dbm;
    }

    public String getEncoding() {
        CellInfo cell = registered();
        return cell instanceof CellInfoCdma ? "CDMA" : cell instanceof CellInfoGsm ? "GSM" : cell instanceof CellInfoLte ? "LTE" : "";
    }

    /**
     * MCC and MNC of the network the phone is on, "" when unknown.
     */
    public String getOperator() {
        try {
            String operator = telephony().getNetworkOperator();
            return operator == null ? "" : operator;
        } catch (Exception ex) {
            Logger.error(ex, false);
            return "";
        }
    }

    /**
     * TelephonyManager's data network type, NETWORK_TYPE_UNKNOWN when it cannot be read.
     */
    public Integer getNetworkType() {
        try {
            return telephony().getDataNetworkType();
        } catch (Exception ex) {
            Logger.error(ex, false);
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    public CdmaCellInfo getCdmaCell() {
        CellInfoCdma cell = (CellInfoCdma) find(CellInfoCdma.class);
        if (cell == null)
            return null;
        CdmaCellInfo info = new CdmaCellInfo();
        info.operator = getOperator();
        info.cellId = (long) cell.getCellIdentity().getBasestationId();
        info.lac = cell.getCellIdentity().getNetworkId();
        info.asu = cell.getCellSignalStrength().getAsuLevel();
        info.dbm = cell.getCellSignalStrength().getDbm();
        info.ecio = cell.getCellSignalStrength().getCdmaEcio();
        return info;
    }

    public GsmCellInfo getGsmCell() {
        CellInfoGsm cell = (CellInfoGsm) find(CellInfoGsm.class);
        if (cell == null)
            return null;
        CellIdentityGsm identity = cell.getCellIdentity();
        CellSignalStrengthGsm signal = cell.getCellSignalStrength();
        GsmCellInfo info = new GsmCellInfo();
        info.operator = getOperator();
        info.cellId = (long) identity.getCid();
        info.lac = identity.getLac();
        info.asu = signal.getAsuLevel();
        info.dbm = signal.getDbm();
        info.mcc = identity.getMcc();
        info.mnc = identity.getMnc();
        info.arfcn = identity.getArfcn();
        info.bsic = identity.getBsic();
        info.bitErrorRate = signal.getBitErrorRate();
        return info;
    }

    public LteCellInfo getLteCell() {
        CellInfoLte cell = (CellInfoLte) find(CellInfoLte.class);
        if (cell == null)
            return null;
        CellIdentityLte identity = cell.getCellIdentity();
        CellSignalStrengthLte signal = cell.getCellSignalStrength();
        LteCellInfo info = new LteCellInfo();
        info.operator = getOperator();
        info.cellId = (long) identity.getCi();
        info.tac = identity.getTac();
        info.asu = signal.getAsuLevel();
        info.dbm = signal.getDbm();
        info.mcc = identity.getMcc();
        info.mnc = identity.getMnc();
        info.pci = identity.getPci();
        info.earfcn = identity.getEarfcn();
        info.rsrq = signal.getRsrq();
        info.rssnr = signal.getRssnr();
        return info;
    }
}
