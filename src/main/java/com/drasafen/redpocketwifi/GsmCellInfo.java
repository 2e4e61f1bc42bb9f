package com.drasafen.redpocketwifi;

/**
 * A GSM cell as recorded.
 */
public class GsmCellInfo {
    public String operator = "";
    public Long cellId = 0L;
    public Integer lac = 0;
    public Integer asu = 0;
    public Integer dbm = 0;
    public Integer mcc = 0;
    public Integer mnc = 0;
    public Integer arfcn = 0;
    public Integer bsic = 0;
    public Integer bitErrorRate = 0;
}
