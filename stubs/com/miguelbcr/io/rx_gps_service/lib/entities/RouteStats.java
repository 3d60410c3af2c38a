// Stands in for RxGpsService's RouteStats (not served): working replacement. Time in seconds of chrono, distance in
// metres, speeds in m/s, the way points, the last way point and the latest fix.
package com.miguelbcr.io.rx_gps_service.lib.entities;

import java.util.List;

public class RouteStats {
    private final long time;
    private final long distance;
    private final float speedMax;
    private final float speedMin;
    private final float speedAverage;
    private final float speed;
    private final LatLong lastLatLong;
    private final LatLongDetailed currentLocation;
    private final List<LatLong> latLongs;

    public RouteStats(long time, long distance, float speedMax, float speedMin, float speedAverage, float speed,
                      LatLong lastLatLong, LatLongDetailed currentLocation, List<LatLong> latLongs) {
        this.time = time;
        this.distance = distance;
        this.speedMax = speedMax;
        this.speedMin = speedMin;
        this.speedAverage = speedAverage;
        this.speed = speed;
        this.lastLatLong = lastLatLong;
        this.currentLocation = currentLocation;
        this.latLongs = latLongs;
    }

    public long time() {
        return time;
    }

    public long distance() {
        return distance;
    }

    public float speedMax() {
        return speedMax;
    }

    public float speedMin() {
        return speedMin;
    }

    public float speedAverage() {
        return speedAverage;
    }

    public float speed() {
        return speed;
    }

    public LatLong getLastLatLong() {
        return lastLatLong;
    }

    public LatLongDetailed currentLocation() {
        return currentLocation;
    }

    public List<LatLong> latLongs() {
        return latLongs;
    }
}
