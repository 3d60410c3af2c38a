/*
 * A group read from JSON with its member list and per-user statistics. getAdmin resolves the
 * admin's name by scanning the members for an id matching idadmin, while getDescripcion replaces a
 * missing description with an empty string.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Group implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("titulo")
    private String titulo;
    @SerializedName("descripcion")
    private String descripcion;
    @SerializedName("imagen")
    private String imagen;
    @SerializedName("idadmin")
    private String idadmin;
    @SerializedName("privado")
    private String privado;
    @SerializedName("usuarios")
    private ArrayList<NewUser> usuarios;
    @SerializedName("stadistics")
    private ArrayList<UserStadistics> stadistics;
    @SerializedName("approved")
    private boolean approved;
    @SerializedName("approvedPending")
    private boolean approvedPending;

    public String getId() {
        return id;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getDescripcion() {
        if(descripcion == null){
            return "";
        }
        return descripcion;
    }

    public ArrayList<UserStadistics> getStadistics() {
        return stadistics;
    }

    public String getImagen() {
        return imagen;
    }

    public String getAdminId() {
        return idadmin;
    }

    /**
     * Compares each member id, in string form, against idadmin and returns the first match's name,
     * or "" if none matches; for example, idadmin "7" with a member whose id is 7 returns that
     * member's name. usuarios must be non-null, or the loop throws NullPointerException.
     */
    public String getAdmin() {
        for (NewUser usuario : usuarios) {
            if (String.valueOf(usuario.getId()).equals(idadmin)) {
                return usuario.getNombre();
            }
        }
        return "";
    }

    public String getPrivado() {
        return privado;
    }

    public ArrayList<NewUser> getUsers() {
        return usuarios;
    }

}
