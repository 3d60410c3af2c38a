/*
 * Gson-mapped pair of an id and the JSON key nombre; Lombok generates the accessors, equals and
 * hashCode.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class Sort {
    @SerializedName("id")
    private int id;

    @SerializedName("nombre")
    private String name;
}
