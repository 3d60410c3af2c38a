/*
 * Route statistics read from JSON as strings, plus three live-tracking fields that have no JSON
 * key. Lombok @Data supplies setters, which is the only way speed, currentLocation and
 * stageDistanceReached get values here.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Data;

public @Data class NewRouteStats implements Serializable {

    @SerializedName("idusuario")
    private String user;

    @SerializedName("tiempo")
    private String time;

    @SerializedName("distancia_recorrida")
    private String distance;

    @SerializedName("velocidad_maxima")
    private String speedMax;

    @SerializedName("velocidad_minima")
    private String speedMin;

    @SerializedName("velocidad_media")
    private String speedAverage;

    @SerializedName("desnivel")
    private String slope;

    private float speed;

    /**
     * Being transient, it is skipped by both Gson and Java serialization and is null after either
     * round trip.
     */
    private transient LatLong currentLocation;

    /**
     * Also transient, so it comes back false after serialization.
     */
    private transient boolean stageDistanceReached;

    public String getSpeedMin() {
        return speedMin;
    }

    public float getSpeed() {
        return speed;
    }

    public LatLong getCurrentLocation(){
        return currentLocation;
    }

    public boolean isStageDistanceReached() {
        return stageDistanceReached;
    }

    public String getTime() {
        return time;
    }

    public String getDistance() {
        return distance;
    }

    public String getUser() {
        return user;
    }

    public String getSpeedAverage() {
        return speedAverage;
    }

    public String getSpeedMax() {
        return speedMax;
    }

    public String getSlope() {
        return slope;
    }

}
