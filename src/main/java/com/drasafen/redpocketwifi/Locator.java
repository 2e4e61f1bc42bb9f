package com.drasafen.redpocketwifi;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The device's location: the most recent of LocationManager's last known locations (GPS, network,
 * passive) and the single updates asked for with requestUpdates. Without a fix every value is 0.
 */
public class Locator {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    private final AppContext2 app;
    /**
     * The newest location the listener received, null before the first.
     */
    private volatile Location updated = null;
    private final LocationListener listener = location -> {
        Location last = updated;
        if (last == null || location.getTime() >= last.getTime())
            updated = location;
    };

    public Locator(AppContext2 app) {
        this.app = app;
    }

    private LocationManager locations() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private Location current() {
        Location best = updated;
        try {
            for (String provider : PROVIDERS) {
                Location last = locations().getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime()))
                    best = last;
            }
        } catch (Exception ex) {
            Logger.error(ex, false);
        }
        return best;
    }

    public Double getLatitude() {
        Location location = current();
        return location == null ? 0.0 : location.getLatitude();
    }

    public Double getLongitude() {
        Location location = current();
        return location == null ? 0.0 : location.getLongitude();
    }

    public Long getAccuracy() {
        Location location = current();
        return location == null ? 0L : (long) Math.round(location.getAccuracy());
    }

    public Long getAltitude() {
        Location location = current();
        return location == null || !location.hasAltitude() ? 0L : Math.round(location.getAltitude());
    }

    public Long getVerticalAccuracy() {
        Location location = current();
        return location == null || !location.hasVerticalAccuracy() ? 0L : (long) Math.round(location.getVerticalAccuracyMeters());
    }

    public Double distanceFrom(Double lat, Double lng) {
        return GeoDistance.distance(getLatitude(), getLongitude(), lat, lng);
    }

    /**
     * Each area is "latitude,longitude,radiusMeters", optionally followed by
     * ",startSeconds,endSeconds" (server time); time is in ms. True when the point lies in any
     * area during its window.
     */
    public Boolean isInFilterArea(ArrayList<String> areas, Double lat, Double lng, Long time) {
        for (String area : areas) {
            try {
                String[] parts = area.split(",");
                Boolean inWindow = parts.length < 5 || (time / 1000 >= Long.parseLong(parts[3].trim())
                        && time / 1000 <= Long.parseLong(parts[4].trim()));
                if (inWindow && GeoDistance.distance(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()), lat, lng)
                        <= Double.parseDouble(parts[2].trim()))
                    return true;
            } catch (Exception ex) {
                Logger.error("Bad filter area " + area, ex, false);
            }
        }
        return false;
    }

    /**
     * Asks the named providers for one new location each; the listener keeps the newest.
     */
    public void requestUpdates(Boolean gps, Boolean network) {
        if (gps)
            request(LocationManager.GPS_PROVIDER);
        if (network)
            request(LocationManager.NETWORK_PROVIDER);
    }

    private void request(String provider) {
        try {
            locations().requestSingleUpdate(provider, listener, Looper.getMainLooper());
        } catch (Exception ex) {
            Logger.error(ex, false);
        }
    }
}
