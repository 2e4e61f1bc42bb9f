/*
 * In-memory map from a normalized bssid to the newest cached item for that access point. update is
 * synchronized, so concurrent updates do not interleave.
 */
package com.drasafen.redpocketwifi;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The latest scan result seen for each access point, keyed by the normalized bssid.
 */
public class ScanCache {
    private final AppContext2 app;
    private final LinkedHashMap<String, CachedItem> items = new LinkedHashMap<>();

    public ScanCache(AppContext2 app) {
        this.app = app;
    }

    /**
     * With replace true the cache holds only the given items afterwards.
     */
    public synchronized void update(ArrayList<CachedItem> newItems, Boolean replace) {
        if (replace)
            items.clear();
        for (CachedItem item : newItems)
            items.put(app.getFormatter().normalizeBssid(item.bssid), item);
    }
}
