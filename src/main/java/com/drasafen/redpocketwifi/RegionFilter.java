/*
 * Region checks for messages limited to areas. contains passes the area test to the locator with
 * the server clock's current time. matches compares plain codes against the stored region and the
 * device country.
 */
package com.drasafen.redpocketwifi;

import java.util.ArrayList;

/**
 * Tells whether the device is inside the regions a message is limited to: areas given as
 * "latitude,longitude,radiusMeters", or region and country codes.
 */
public class RegionFilter {
    private final AppContext2 app;

    public RegionFilter(AppContext2 app) {
        this.app = app;
    }

    public Boolean contains(ArrayList regions, Double latitude, Double longitude) {
        return app.getLocator().isInFilterArea(regions, latitude, longitude, ServerClock.now());
    }

    /**
     * True when a listed code equals the region or the country, ignoring case.
     */
    public Boolean matches(ArrayList regions, String region, String country) {
        // Each entry is cast to String, so a list holding any other type throws
        // ClassCastException. An empty list gives false.
        for (Object code : regions) {
            if (((String) code).equalsIgnoreCase(region) || ((String) code).equalsIgnoreCase(country))
                return true;
        }
        return false;
    }

    /**
     * The device's region code, "country-area" (e.g. "us-ca"), from settings "Region".
     */
    public String getRegion() {
        return app.getSettings().getString("Region", "");
    }

    public String getCountry() {
        return app.getDeviceInfo().getCountry();
    }
}
