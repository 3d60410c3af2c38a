/*
 * Carries one record with an id, a fechasolicita date string, the idusuarioemisor and
 * idusuariodestino user ids, and pendiente and eliminado flags, all as raw strings. Gson fills the
 * fields by their annotated keys. The class has only getters, so nothing here changes the values
 * after deserialization.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

//define fields according to API
public class Solicitud implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("fechasolicita")
    private String fechasolicita;
    @SerializedName("idusuarioemisor")
    private String idusuarioemisor;
    @SerializedName("idusuariodestino")
    private String idusuariodestino;
    @SerializedName("pendiente")
    private String pendiente;
    @SerializedName("eliminado")
    private String eliminado;

    public String getId() {
        return id;
    }

    public String getFechasolicita() {
        return fechasolicita;
    }

    public String getIdusuarioemisor() {
        return idusuarioemisor;
    }

    public String getIdusuariodestino() {
        return idusuariodestino;
    }

    public String getPendiente() {
        return pendiente;
    }

    public String getEliminado() {
        return eliminado;
    }
}
