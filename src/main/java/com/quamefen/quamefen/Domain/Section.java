package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

//region NEW CLASSES
@Data
public class Section {
    /**
     * The JSON key "section" maps to name, and Lombok generates getName() and setName().
     */
    @SerializedName("section")
    private String name;
    @SerializedName("places")
    private List<Place> places;
}
//endregion NEW CLASSES
