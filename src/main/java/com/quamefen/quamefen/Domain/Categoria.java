package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * Domain class to represent a Category in the application
 */
@Data
public class Categoria {

    @SerializedName("id")
    private String id;

    /**
     * The Spanish keys are the JSON contract; only the annotation values must match.
     */
    @SerializedName("titulo")
    private String titulo;

    @SerializedName("imagen")
    private String imagen;

}
