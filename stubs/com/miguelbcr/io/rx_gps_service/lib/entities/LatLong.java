// Stands in for RxGpsService's LatLong (not served): working replacement, a way point with its altitude.
package com.miguelbcr.io.rx_gps_service.lib.entities;

public class LatLong {
    private final double latitude;
    private final double longitude;
    private final double altitude;

    public LatLong(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double latitude() {
        return latitude;
    }

    public double longitude() {
        return longitude;
    }

    public double altitude() {
        return altitude;
    }
}
