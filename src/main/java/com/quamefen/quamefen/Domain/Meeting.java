/*
 * A meeting tied to a group id, read from JSON via Gson with one field per key. Date, start time,
 * planned end time and participant cap stay strings, so callers must parse them before comparing
 * or counting. It carries both a planned route id and a nested Ruta object, plus a usuarios list
 * of User; nothing here checks that the two route values agree. There are no setters, and each
 * getter returns null for an absent key.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Meeting implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("idgrupo")
    private String idgrupo;
    @SerializedName("titulo")
    private String titulo;
    @SerializedName("descripcion")
    private String descripcion;
    @SerializedName("imagen")
    private String imagen;
    @SerializedName("iddeporte")
    private String iddeporte;
    @SerializedName("fechaquedada")
    private String fechaquedada;
    @SerializedName("horainicio")
    private String horainicio;
    @SerializedName("horafinprevista")
    private String horafinprevista;
    /**
     * The cap is held as text, for example "20"; converting it with Integer.parseInt throws on
     * empty or non-numeric values.
     */
    @SerializedName("maxparticipantes")
    private String maxparticipantes;
    @SerializedName("idrutaprevista")
    private String idrutaprevista;
    @SerializedName("ruta")
    private Ruta ruta;
    @SerializedName("usuarios")
    private ArrayList<User> usuarios;
    @SerializedName("idadminquedada")
    private String idadminquedada;

    public String getId() {
        return id;
    }

    public String getIdgrupo() {
        return idgrupo;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getImagen() {
        return imagen;
    }

    public String getIddeporte() {
        return iddeporte;
    }

    public String getHorainicio() {
        return horainicio;
    }

    public String getHorafinprevista() {
        return horafinprevista;
    }

    public String getMaxparticipantes() {
        return maxparticipantes;
    }

    public String getIdrutaprevista() {
        return idrutaprevista;
    }

    public Ruta getRuta() {
        return ruta;
    }

    public ArrayList<User> getUsuarios() {
        return usuarios;
    }

    public String getFechaquedada() {
        return fechaquedada;
    }

    public String getIdadminquedada() {
        return idadminquedada;
    }
}
