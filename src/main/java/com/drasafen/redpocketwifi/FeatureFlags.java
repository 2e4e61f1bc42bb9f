package com.drasafen.redpocketwifi;

/**
 * The user's opt-out flags, one bit each, kept in settings under "FeatureFlags".
 */
public class FeatureFlags {

    public static Boolean isEnabled(Long flag) {
        return (AppContext2.getInstance().getSettings().getLong("FeatureFlags", 0L) & flag) != 0;
    }
}
