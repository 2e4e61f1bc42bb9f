package com.drasafen.redpocketwifi;

/**
 * Whether this client is exempt from the message count and byte limits (settings "LimitsExempt").
 */
public class Limits {
    private final SettingsStore settings;

    public Limits(SettingsStore settings) {
        this.settings = settings;
    }

    public Boolean isExempt() {
        return settings.getBoolean("LimitsExempt", false);
    }
}
