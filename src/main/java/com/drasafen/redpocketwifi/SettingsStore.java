/*
 * Wraps one private SharedPreferences file. Each setter applies its own edit, which updates memory
 * at once and writes to disk in the background. save commits synchronously and returns whether
 * that succeeded. The typed getters throw if a key holds another type.
 */
package com.drasafen.redpocketwifi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings on SharedPreferences. A set is seen by the next read at once; save writes
 * what was set to storage before it returns. Values stored encrypted pass through Crypto's app key.
 */
public class SettingsStore {
    private final SharedPreferences prefs;

    public SettingsStore(Context context) {
        prefs = context.getSharedPreferences("BxSettings", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * An encrypted value that does not decrypt gives the default.
     */
    public String getString(String key, String defaultValue, Boolean encrypted) {
        // A null default tells a missing key apart from a stored value. A missing key gives
        // defaultValue whether encrypted or not, and a plain read returns the stored text
        // unchanged.
        String value = prefs.getString(key, null);
        if (value == null || !encrypted)
            return value == null ? defaultValue : value;
        try {
            // Any exception from decryption falls back to defaultValue, so a value that cannot be
            // decrypted reads like a missing one.
            return Crypto.decrypt(value);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public Long getLong(String key, Long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public Integer getInt(String key, Integer defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void setString(String key, String value, Boolean encrypted) {
        try {
            // If encryption throws, the error is logged and nothing is written, so the key keeps
            // its previous value.
            setString(key, encrypted ? Crypto.encrypt(value) : value);
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    public void setLong(String key, Long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void setInt(String key, Integer value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void setBoolean(String key, Boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public Boolean save() {
        // Commits an empty edit synchronously. The returned flag is commit's success result.
        return prefs.edit().commit();
    }

    /**
     * Set when the process may be killed while idle; ServerClock then keeps no clock baseline.
     */
    public Boolean isKillOnIdle() {
        return getBoolean("KillOnIdle", false);
    }

    /**
     * Whether transfers are logged to the usage statistics.
     */
    public Boolean isLoggingEnabled() {
        return getBoolean("LoggingEnabled", true);
    }
}
