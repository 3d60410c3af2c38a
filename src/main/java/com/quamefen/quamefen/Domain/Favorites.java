/*
 * Bundles four lists, of Evento, Ruta, Punto and Viaje, filled by Gson from the keys shown; a
 * missing key leaves its list null, and each getter hands back the stored list itself, so caller
 * changes are shared.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Favorites implements Serializable {
    @SerializedName("eventos")
    @Expose
    private ArrayList<Evento> eventos;
    @SerializedName("rutas")
    @Expose
    private ArrayList<Ruta> rutas;
    @SerializedName("puntos")
    @Expose
    private ArrayList<Punto> puntos;
    @SerializedName("viajes")
    @Expose
    private ArrayList<Viaje> viajes;

    public ArrayList<Evento> getEventos() {
        return eventos;
    }

    public ArrayList<Punto> getPuntos() {
        return puntos;
    }

    public ArrayList<Ruta> getRutas() {
        return rutas;
    }

    public ArrayList<Viaje> getViajes() {
        return viajes;
    }
}
