/*
 * Read-only record of one user's position in a meetup, filled by Gson from the keys id, idquedada,
 * usuario, lat and lon; with no setters or constructor here, its values come from deserialization.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserLoc implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("idquedada")
    private String idquedada;
    /**
     * The nested usuario object is parsed as NewUser, not as User.
     */
    @SerializedName("usuario")
    private NewUser usuario;
    /**
     * lat and lon are primitive doubles, so a missing key leaves 0.0 rather than null, which
     * callers cannot tell from a real zero coordinate.
     */
    @SerializedName("lat")
    private double lat;
    @SerializedName("lon")
    private double lon;

    public String getId(){
        return id;
    }

    public NewUser getUsuario(){
        return usuario;
    }

    public String getIdquedada() {
        return idquedada;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
