/*
 * Configuration of one menu entry read from JSON: its name, province and filter lists, sort
 * options, place type, default filter id (0 when absent) and banner, with Lombok @Data supplying
 * accessors.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class ItemMenu {
    @SerializedName("nombre")
    private String name;
    @SerializedName("provincias")
    private List<Filter> provincias;
    @SerializedName("filtros")
    private List<Filter> filters;
    @SerializedName("sort")
    private List<Sort> sorts;

    @SerializedName("place")
    private TypePlace place;

    @SerializedName("idFiltroPorDefecto")
    private int idFilterDefault;
    @SerializedName("banner")
    private String banner;
}
