package com.drasafen.redpocketwifi;

/**
 * The client's mode in settings ("ClientMode": "active" or "passive"). A passive client reports
 * test results as sent without contacting the server.
 */
public class ClientMode {
    private final SettingsStore settings;

    public ClientMode(SettingsStore settings) {
        this.settings = settings;
    }

    /**
     * With no mode set, the client is passive only when passiveWhenUnset is true.
     */
    public Boolean isActive(Boolean passiveWhenUnset) {
        String mode = settings.getString("ClientMode", "");
        return mode.length() == 0 ? !passiveWhenUnset : mode.equalsIgnoreCase("active");
    }
}
