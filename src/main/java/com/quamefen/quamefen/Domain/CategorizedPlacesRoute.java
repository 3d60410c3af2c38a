package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Domain class to represent a Categorized Places Routes in the application
 */
@Data
public class CategorizedPlacesRoute implements Serializable {

    @SerializedName("nombre")
    private String name;

    @SerializedName("img_url")
    private String urlImage;

    /**
     * Java serialization of this route also writes every Poi, so Poi must be Serializable too.
     */
    @SerializedName("lugares_asociados")
    private List<Poi> associatedPlaces;

}
