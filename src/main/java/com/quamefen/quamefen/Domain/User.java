/*
 * Holds a user's profile as exchanged in JSON through Gson, with each field mapped to the wire key
 * in its @SerializedName, so Java names and keys differ (for example, name travels as nombre and
 * password as clave). The final fields are fixed by the constructors. id, gender, imagen and
 * municipioNombre start empty and get values from their setters or from deserialization. Lombok's
 * @Data adds equals, hashCode and toString, and it does not generate any getter or setter already
 * written here.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Data;

@Data
public class User implements Serializable {

    @SerializedName("id")
    private String id;
    @SerializedName("login")
    private final String email;
    @SerializedName("clave")
    private final String password;
    @SerializedName("nombre")
    private final String name;
    @SerializedName("apellidos")
    private final String lastName;
    @SerializedName("descripcion")
    private final String descripcion;
    @SerializedName("genero")
    private String gender;
    @SerializedName("imagen")
    private String imagen;
    /**
     * country is read and written under the key version_android, not under a country key, so
     * whatever the server sends under that key lands here.
     */
    @SerializedName("version_android")
    private final String country;
    /**
     * zip travels as idmunicipio; getMunicipio and getZip both return this same value.
     */
    @SerializedName("idmunicipio")
    private final String zip;
    @SerializedName("municipioName")
    private String municipioNombre;
    @SerializedName("deportefavorito")
    private final String deportefavorito;
    @SerializedName("emergencias")
    private final String emergencias;
    @SerializedName("fechanac")
    private final String fechanac;
    /**
     * province is read and written under the key token.
     */
    @SerializedName("token")
    private final String province;

    /**
     * Sets every final field from the caller. Arguments are positional and their order differs
     * from the field order: descripcion comes before country, and emergencias before province.
     * Callers must follow this signature, not the field list. id, gender, imagen and
     * municipioNombre are left null for their setters.
     */
    public User(String email, String password, String name, String lastName, String descripcion, String country, String zip, String emergencias, String province, String deportefavorito, String fechanac) {
        this.email = email;
        this.password = password;
        this.name = name;
        this.lastName = lastName;;
        this.country = country;
        this.zip = zip;
        this.province = province;
        this.descripcion = descripcion;
        this.emergencias = emergencias;
        this.deportefavorito = deportefavorito;
        this.fechanac = fechanac;
    }

    /**
     * Used by UserSignUp and UserUpdate. It takes no description, emergency contact, favourite
     * sport or birth date from the caller. It assigns those four fields from their own getters
     * before any value exists for them, so they end up null.
     */
    public User(String email, String password, String name, String lastName, String country, String zip, Object unused, String province){
        this.email = email;
        this.password = password;
        this.name = name;
        this.lastName = lastName;;
        this.country = country;
        this.zip = zip;
        this.province = province;
        this.descripcion = getDescripcion();
        this.emergencias = getEmergencias();
        this.deportefavorito = getDeportefavorito();
        this.fechanac = getFechanac();
    }

    public String getEmail(){
        return this.email;
    }

    /**
     * Returns zip, the value carried under idmunicipio, exactly as getZip does.
     */
    public String getMunicipio(){
        return this.zip;
    }
    public String getProvince(){
        return this.province;
    }
    public String getPassword(){
        return this.password;
    }

    public String getName(){
        return this.name;
    }

    public String getId(){
        return this.id;
    }

    public String getCountry() {
        return country;
    }

    public String getZip() {
        return zip;
    }

    public String getLastName() {
        return lastName;
    }

    public String getGender() {
        return gender;
    }

    public String getImagen() {
        return imagen;
    }

    public String getMunicipioNombre() {
        return municipioNombre;
    }

    public String getDeportefavorito() {
        return deportefavorito;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getEmergencias() {
        return emergencias;
    }

    public String getFechanac() {
        return fechanac;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    /**
     * Neither constructor sets id, so it comes only from deserialization or from this setter.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setMunicipioNombre(String municipioNombre) {
        this.municipioNombre = municipioNombre;
    }
}
