/*
 * Plain holder whose public fields start as empty text and 0.0 instead of null, so readers need no
 * null checks.
 */
package com.drasafen.redpocketwifi;

/**
 * The Wi-Fi session a test result belongs to: the network and where it was used (degrees).
 */
public class Session {
    public String ssid = "";
    public String bssid = "";
    public Double latitude = 0.0;
    public Double longitude = 0.0;
}
