/*
 * Maps a user comment read by Gson, with Spanish keys renamed to English fields. Score is a
 * primitive int, so an absent valoracion reads as 0.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * Domain class to represent a Comment in the application
 */
@Data
public class Comment {

    @SerializedName("fecha")
    private String date;

    @SerializedName("titulo")
    private String title;

    @SerializedName("comentario")
    private String message;

    @SerializedName("nombre")
    private String userName;

    @SerializedName("valoracion")
    private int score;

}
