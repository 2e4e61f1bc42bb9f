package com.drasafen.redpocketwifi;

/**
 * Whether a diagnostics session is on (settings "DiagnosticsActive"); its messages are not held to
 * the message limits on an unmetered network.
 */
public class Diagnostics {
    private final SettingsStore settings;

    public Diagnostics(SettingsStore settings) {
        this.settings = settings;
    }

    public Boolean isActive() {
        return settings.getBoolean("DiagnosticsActive", false);
    }
}
