/*
 * Immutable coordinate whose height defaults to 0; the double-height constructor narrows to float,
 * so a height of 1234.56789 is stored as roughly 1234.5679.
 */
package com.quamefen.quamefen.Domain;

import java.io.Serializable;

import lombok.Data;

@Data
public class LatLong implements Serializable {
    private final double latitude;
    private final double longitude;
    private final float hight;

    public LatLong(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.hight = 0;
    }

    public LatLong(double latitude, double longitude, float hight) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.hight = hight;
    }

    public LatLong(double latitude, double longitude, double hight) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.hight = (float) hight;
    }
}
