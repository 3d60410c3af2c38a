/*
 * Gson-mapped menu entry that can hold further entries of its own type under the "options" key, so
 * entries form a tree; Lombok's @Data adds accessors beside the hand-written aliases.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import lombok.Data;

@Data
public class Opcion {
    @SerializedName("id")
    private String id;

    @SerializedName("titulo")
    private String titulo;

    @SerializedName("imagen")
    private String imagen;

    @SerializedName("options")
    private ArrayList<Opcion> opciones;

    @SerializedName("type")
    private String type;

    @SerializedName("showLocation")
    private boolean showLocation;

    @SerializedName("url")
    private String url;

    /**
     * The JSON key "opciones" fills this boolean flag, not the child list, which comes from
     * "options".
     */
    @SerializedName("opciones")
    private boolean hasOptions;

    @SerializedName("newOpciones")
    private int resourceType;

    @SerializedName("imagen_menu")
    private String imagen_menu;

    public ArrayList<Opcion> getOpciones() {
        return opciones;
    }

    public String getId() {
        return id;
    }

    /**
     * getName and getImage return titulo and imagen under English names.
     */
    public String getName() {
        return titulo;
    }

    public String getImage() {
        return imagen;
    }

    public String getType(){ return type; }

    public ArrayList<Opcion> getOptions(){ return opciones; }

    public String getUrl(){ return url; }
}
