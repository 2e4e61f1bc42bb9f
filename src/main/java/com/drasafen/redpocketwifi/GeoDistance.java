package com.drasafen.redpocketwifi;

/**
 * The distance in meters between two points given in degrees, by the haversine formula.
 */
public class GeoDistance {
    private static final double EARTH_RADIUS = 6371000.0;

    public static Double distance(Double lat1, Double lng1, Double lat2, Double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }
}
