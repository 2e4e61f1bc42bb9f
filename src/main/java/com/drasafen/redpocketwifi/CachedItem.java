/*
 * Plain holder for one scan result. Fields default to empty strings and zeros, so unset fields are
 * empty rather than null.
 */
package com.drasafen.redpocketwifi;

/**
 * One access point from a Wi-Fi scan, as the scanner and the scan cache hold it.
 */
public class CachedItem {
    public String bssid = "";
    public String ssid = "";
    public String security = "";
    public Integer rssi = 0;
    public Integer channel = 0;
    /**
     * Server time in ms when the result was read.
     */
    public Long time = 0L;
}
