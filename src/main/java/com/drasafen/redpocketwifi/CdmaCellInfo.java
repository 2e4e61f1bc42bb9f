/*
 * Plain holder for one CDMA cell reading; every field starts empty or at zero.
 */
package com.drasafen.redpocketwifi;

/**
 * A CDMA cell as recorded: the base station id is the cell id and the network id the lac.
 */
public class CdmaCellInfo {
    public String operator = "";
    public Long cellId = 0L;
    public Integer lac = 0;
    public Integer asu = 0;
    public Integer dbm = 0;
    public Integer ecio = 0;
}
