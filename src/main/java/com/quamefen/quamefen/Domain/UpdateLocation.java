/*
 * Pairs a LatLong with an accuracy value; Lombok generates the accessors.
 */
package com.quamefen.quamefen.Domain;

import lombok.Data;

@Data
public class UpdateLocation {
    //region ATTRIBUTES
        private LatLong latLong;
        private float accuracy;
    //endregion


    public boolean isEmpty() {
        // True only for a non-null position at exactly 0,0; a null latLong counts as not empty.
        return latLong != null && latLong.getLatitude() == 0 && latLong.getLongitude() == 0;
    }
}
