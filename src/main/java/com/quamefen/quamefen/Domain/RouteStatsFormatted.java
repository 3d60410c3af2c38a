/*
 * Holds eight String stat values, a current LatLong and a stageDistanceReached flag. Lombok
 * generates the accessors, equals, hashCode, toString, and both the empty and the all-fields
 * constructors; the all-fields constructor takes arguments in field declaration order.
 */
package com.quamefen.quamefen.Domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/*
    This object has the formatted route stats
*/
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RouteStatsFormatted {
    private String
            time,
            distance,
            speed,
            speedAverage,
            speedMax,
            speedMin,
            user,
            slope;

    private LatLong currentLocation;

    private boolean stageDistanceReached;
}
