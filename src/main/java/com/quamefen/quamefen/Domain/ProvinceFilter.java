/*
 * Gson-mapped province filter with an id, a name and nested Filter entries read from "subfiltros";
 * Lombok generates its accessors.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import lombok.Data;

@Data
public class ProvinceFilter {
    @SerializedName("id")
    private int id;

    @SerializedName("nombre")
    private String name;

    @SerializedName("subfiltros")
    private ArrayList<Filter> subfiltros;
}
