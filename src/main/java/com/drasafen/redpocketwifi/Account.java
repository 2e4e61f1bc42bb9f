/*
 * Reads the account's user name and email from the settings store given at construction, passing
 * an empty string as the default for each.
 */
package com.drasafen.redpocketwifi;

/**
 * The user's account identity, kept in settings.
 */
public class Account {
    private final SettingsStore settings;

    public Account(SettingsStore settings) {
        this.settings = settings;
    }

    public String getUserName() {
        return settings.getString("AccountUserName", "");
    }

    public String getEmail() {
        return settings.getString("AccountEmail", "");
    }
}
