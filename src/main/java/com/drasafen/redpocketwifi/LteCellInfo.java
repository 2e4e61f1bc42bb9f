package com.drasafen.redpocketwifi;

/**
 * An LTE cell as recorded.
 */
public class LteCellInfo {
    public String operator = "";
    public Long cellId = 0L;
    public Integer tac = 0;
    public Integer asu = 0;
    public Integer dbm = 0;
    public Integer mcc = 0;
    public Integer mnc = 0;
    public Integer pci = 0;
    public Integer earfcn = 0;
    public Integer rsrq = 0;
    public Integer rssnr = 0;
}
