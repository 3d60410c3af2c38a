/*
 * A filter option read from JSON that can hold child filters of the same type, forming a tree;
 * Lombok generates accessors, toString, equals and hashCode, and transient keeps selected out of
 * Gson and out of Lombok's equality.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class Filter {
    @SerializedName("id")
    private int id;
    @SerializedName("nombre")
    private String name;
    @SerializedName("nombre_es")
    private String nameEs;
    @SerializedName("id_type")
    private int id_type;

    @SerializedName("subfiltros")
    private List<Filter> subFilter;
    @SerializedName("activo")
    private int active;

    /**
     * Variable auxiliar para saber si esta seleccionado
     */
    private transient boolean selected;
}
