/*
 * Reads client options from the shared settings store each time they are asked for. The
 * empty-response body is empty text until a value is stored.
 */
package com.drasafen.redpocketwifi;

/**
 * Client options kept in settings.
 */
public class Options {
    private final SettingsStore settings;

    public Options(SettingsStore settings) {
        this.settings = settings;
    }

    /**
     * The body a server sends for "nothing to say"; such a body is not reported as invalid.
     */
    public String getEmptyResponse() {
        return settings.getString("EmptyResponse", "");
    }
}
