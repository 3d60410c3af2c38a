/*
 * Holds a Gson reply with a passport code and date, or an Error and Message pair. It has no
 * setters, so its values arrive only through deserialization.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

public class ActivePassportResponse {

    @SerializedName("passportCode")
    private String passportCode;

    @SerializedName("date")
    private String date;

    /**
     * Gson matches keys case-sensitively.
     */
    @SerializedName("Error")
    private String error;

    @SerializedName("Message")
    private String message;

    public String getDate() {
        return this.date;
    }

    public String getError() {
        return this.error;
    }

    public String getMessage() {
        return this.message;
    }

    public String getPassportCode() {
        return passportCode;
    }

}
