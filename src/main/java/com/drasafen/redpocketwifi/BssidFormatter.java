/*
 * Example: " AA-BB-CC-DD-EE-FF " becomes "aa:bb:cc:dd:ee:ff". Locale.US makes lower-casing the
 * same on every device, and a null bssid throws.
 */
package com.drasafen.redpocketwifi;

import java.util.Locale;

/**
 * Puts a bssid in the one form used as a key: trimmed, lower case, ':'-separated.
 */
public class BssidFormatter {
    public String normalizeBssid(String bssid) {
        return bssid.trim().toLowerCase(Locale.US).replace('-', ':');
    }
}
