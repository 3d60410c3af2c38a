// Stands in for RxGpsService's LatLongDetailed (not served): working replacement, a location fix with its speed
// (m/s), its time and whether it reached the next stage distance.
package com.miguelbcr.io.rx_gps_service.lib.entities;

public class LatLongDetailed extends LatLong {
    private final float speed;
    private final long time;
    private final boolean checkPoint;

    public LatLongDetailed(double latitude, double longitude, double altitude, float speed, long time, boolean checkPoint) {
        super(latitude, longitude, altitude);
        this.speed = speed;
        this.time = time;
        this.checkPoint = checkPoint;
    }

    public float speed() {
        return speed;
    }

    public long time() {
        return time;
    }

    public boolean isCheckPoint() {
        return checkPoint;
    }
}
