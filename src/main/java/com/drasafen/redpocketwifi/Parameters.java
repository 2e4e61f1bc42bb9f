/*
 * Numbered tuning values. getString reads the stored text or falls back to DEFAULTS, and every
 * typed getter parses that same text. setLong writes through to settings and saves at once.
 */
package com.drasafen.redpocketwifi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The numbered parameters that tune the client. Each is kept as text in settings under "Param"
 * and its number; one never set has the default below, or empty text. Lists are '|'-separated.
 */
public class Parameters {
    private static final HashMap<Integer, String> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put(53, "30000");      // Wi-Fi scan dwell, ms
        DEFAULTS.put(54, "60000");      // Wi-Fi scan skip, ms
        DEFAULTS.put(119, "200");       // messages per counting window
        DEFAULTS.put(120, "2000000");   // message bytes per counting window
        DEFAULTS.put(121, "3600000");   // counting window, ms
        DEFAULTS.put(156, "5");         // redirects followed by a fetch
        DEFAULTS.put(157, "30000");     // connect timeout, ms
        DEFAULTS.put(158, "30000");     // read timeout, ms
        DEFAULTS.put(159, "10");        // failed sends before the URL list resets
        DEFAULTS.put(185, "60000");     // age at which a pressure reading is stale, ms
    }

    private final SettingsStore settings;

    public Parameters(SettingsStore settings) {
        this.settings = settings;
    }

    public String getString(Integer id) {
        String value = DEFAULTS.get(id);
        // The settings key is "Param" followed by the number, e.g. "Param157". A stored value wins
        // over DEFAULTS even when it is empty text.
        return settings.getString("Param" + id, value == null ? "" : value);
    }

    public Long getLong(Integer id) {
        try {
            // Whitespace is trimmed first, so " 30000 " reads as 30000. Empty or non-integer text,
            // such as "1.5", yields 0 instead of throwing.
            return Long.parseLong(getString(id).trim());
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    public Integer getInt(Integer id) {
        // intValue keeps only the low 32 bits, so a stored value above Integer.MAX_VALUE wraps
        // instead of clamping.
        return getLong(id).intValue();
    }

    /**
     * "1" and "true" are true; anything else is false.
     */
    public Boolean getBoolean(Integer id) {
        String value = getString(id).trim();
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    public ArrayList<String> getList(Integer id) {
        String value = getString(id);
        // split takes a regex, hence the escaped bar. Trailing empty pieces are dropped, so "a|b|"
        // gives [a, b], while "a||b" keeps an empty middle entry.
        return value.length() == 0 ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split("\\|")));
    }

    public void setLong(Integer id, Long value) {
        // The number is stored as decimal text so that both getString and the typed getters can
        // read it back. The commit right after puts it on disk before this returns.
        settings.setString("Param" + id, value.toString());
        settings.save();
    }
}
