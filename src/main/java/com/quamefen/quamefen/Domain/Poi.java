/*
 * Place specialised for points of interest, adding contact details, a category id and two API key
 * strings read from JSON; the constructor fixes proximity at 0.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Poi extends Place {

    @SerializedName("direccion")
    private final String location;
    @SerializedName("telefono")
    private final String phone;
    @SerializedName("email")
    private final String email;
    @SerializedName("categoria_id")
    private String categoria_id;
    /**
     * The JSON values "apiKey" and "apiKeyPlt" are exposed through getYourentabike and
     * getYourentabikePlt.
     */
    @SerializedName("apiKey")
    private String yourentabike;
    @SerializedName("apiKeyPlt")
    private String yourentabikePlt;
    private String urlImage;

    public Poi(int id, List<String> urlsImages, String titleScore, List<String> services, String location, String phone, String email, String categoria_id) {
        super(id, urlsImages, titleScore, 0f, services);
        this.location = location;
        this.phone = phone;
        this.email = email;
        this.categoria_id = categoria_id;
        this.urlImage = null;
    }

    public String getLocation() {
        return location;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public String getCategory(){ return categoria_id; }

    public String getYourentabike(){
        return this.yourentabike;
    }
    public String getYourentabikePlt(){
        return this.yourentabikePlt;
    }

    public void setUrlImage(String urlImage){
        this.urlImage = urlImage;
    }
}
