/*
 * Gson model of a menu entry with a parent id, name, image, type, a location flag, a resource-type
 * code and a list of Opcion. Lombok @Data fills in the accessors not written by hand; getImage and
 * getImagen both return imagen.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import lombok.Data;

public @Data class NewItemMenu {

    @SerializedName("idpadre")
    private String idpadre;

    @SerializedName("nombre")
    private String nombre;

    @SerializedName("imagen")
    private String imagen;

    @SerializedName("type")
    private String type;

    @SerializedName("showLocation")
    private boolean showLocation;

    /**
     * The Java name differs from the JSON key: this int is read from "newOpciones".
     */
    @SerializedName("newOpciones")
    private int resourceType;

    /**
     * The list comes from the "options" key and is null when that key is absent.
     */
    @SerializedName("options")
    private ArrayList<Opcion> opciones;

    public NewItemMenu(){

    }


    public String getIdpadre() {
        return idpadre;
    }

    public String getImagen() {
        return imagen;
    }

    public String getName(){
        return this.nombre;
    }

    public String getImage() {
        return imagen;
    }

    public ArrayList<Opcion> getOptions(){
        return this.opciones;
    }
}
