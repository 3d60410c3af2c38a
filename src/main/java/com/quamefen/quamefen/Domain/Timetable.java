package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

//define fields according to API
public class Timetable {
    //region FIELDS DEFINITION
    @SerializedName("dia")
    private int day;

    /**
     * day is a primitive int, so a response without "dia" leaves it at 0.
     */
    @SerializedName("horario")
    private List<OpeningHours> openingHours;

    //region GETTERS AND SETTERS
    public int getDay() {
        return day;
    }

    public List<OpeningHours> getOpeningHours() {
        return openingHours;
    }
    //endregion GETTERS AND SETTERS

    //region INNER CLASS
    class OpeningHours{
        /**
         * Opening and closing times stay as raw API strings. The class has no getters, so only
         * code in this package can read them.
         */
        @SerializedName("apertura")
        String timestampStart;

        @SerializedName("cierre")
        String timestampEnd;
    }
    //endregion INNER CLASS
    //endregion

}
