/*
 * Holds one point of interest read from JSON by Gson, with each field bound to the key in its
 * @SerializedName annotation. Almost every value is kept as a String, including coordinates,
 * rating, distance and flags. Most getters return a field as stored, but getFotos and getServicios
 * flatten the nested ImagenPunto and ServicePunto lists into plain String lists. Only favorito and
 * comentarios have setters, so only they can change after deserialization.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Punto implements Serializable{
    @SerializedName("favorito")
    private String favorito;
    @SerializedName("id")
    private String id;
    @SerializedName("clon")
    private String clon;
    @SerializedName("idfranquicia")
    private String idfranquicia;
    @SerializedName("idcomercial")
    private String idcomercial;
    @SerializedName("fechaalta")
    private String fechaalta;
    @SerializedName("fechacierre")
    private String fechacierre;
    @SerializedName("activo")
    private String activo;
    @SerializedName("fechaapertura")
    private String fechaapertura;
    @SerializedName("ordenpromocion")
    private String ordenpromocion;

    @SerializedName("nombre")
    private String nombre;
    @SerializedName("descripcion")
    private String descripcion;
    @SerializedName("telefono")
    private String telefono;
    @SerializedName("direccion")
    private String direccion;
    @SerializedName("email")
    private String email;
    @SerializedName("web")
    private String web;
    @SerializedName("facebook")
    private String facebook;
    @SerializedName("twitter")
    private String twitter;
    @SerializedName("instagram")
    private String instagram;
    @SerializedName("btn1url")
    private String btn1url;
    @SerializedName("btn1titulo_es")
    private String btn1titulo_es;
    @SerializedName("btn2url")
    private String btn2url;
    @SerializedName("btn2titulo_es")
    private String btn2titulo_es;
    @SerializedName("btn3url")
    private String btn3url;
    @SerializedName("btn3titulo_es")
    private String btn3titulo_es;
    @SerializedName("slug_es")
    private String slug_es;
    @SerializedName("promocionado")
    private String promocionado;
    @SerializedName("idmunicipio")
    private String idmunicipio;
    @SerializedName("longitud")
    private String longitud;
    @SerializedName("latitud")
    private String latitud;
    @SerializedName("valoracion")
    private String valoracion;
    @SerializedName("distancia")
    private String distancia;
    @SerializedName("shared")
    private String shared;
    @SerializedName("fotos")
    private ArrayList<ImagenPunto> fotos;
    @SerializedName("servicios")
    private ArrayList<ServicePunto> servicios;

    /**
     * The JSON key is "valoraciones" while the field is comentarios: renaming the field is
     * harmless, but changing the annotation changes which key is read.
     */
    @SerializedName("valoraciones")
    private ArrayList<NewComment> comentarios;
    @SerializedName("yourentabike")
    private String yourentabike;
    @SerializedName("yourentabikeplt")
    private String yourentabikeplt;

    @SerializedName("rutas")
    private ArrayList<Evento.RutaEvento> rutas;

    public String getClon() {
        return clon;
    }

    /**
     * Returns the stored list itself, so it is null when the JSON had no "valoraciones" key and
     * changes made through it affect this Punto.
     */
    public ArrayList<NewComment> getComentarios() {
        return comentarios;
    }

    public void setComentarios(ArrayList<NewComment> comentarios) {
        this.comentarios = comentarios;
    }

    public void setFavorito(String fav){
        this.favorito=fav;
    }

    public String getFavorito(){
        return favorito;
    }

    /**
     * One entry of the "fotos" array; the video flag arrives as text rather than as a boolean.
     */
    public class ImagenPunto implements Serializable{
        @SerializedName("id")
        private String id;
        @SerializedName("isVideo")
        private String isVideo;
        @SerializedName("file")
        private String file;

        /**
         * Only the exact string "1" counts as a video; null (key absent), "0" or "true" all give
         * false.
         */
        public boolean isVideo(){
            if(isVideo==null){
                return false;
            }
            return isVideo.equals("1");
        }

        public String getImage(){
            return file;
        }
    }

    public class ServicePunto implements Serializable{
        @SerializedName("id")
        private String id;
        @SerializedName("nombre")
        private String nombre;

        public String getTitle() {
            return nombre;
        }
    }

    public String getId() {
        return id;
    }

    /**
     * The title is the "nombre" key; there is no separate title field.
     */
    public String getTitle() {
        return nombre;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getDistancia() {
        return distancia;
    }

    public String getShared(){
        return shared;
    }

    public String getTelefono() {
        return telefono;
    }

    public String getDireccion() {
        return direccion;
    }

    public String getEmail() {
        return email;
    }

    public String getWeb() {
        return web;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getInstagram() {
        return instagram;
    }

    public String getBtn1url() {
        return btn1url;
    }

    public String getBtn1titulo_es() {
        return btn1titulo_es;
    }

    public String getBtn2url() {
        return btn2url;
    }

    public String getBtn2titulo_es() {
        return btn2titulo_es;
    }

    public String getBtn3url() {
        return btn3url;
    }

    public String getBtn3titulo_es() {
        return btn3titulo_es;
    }

    /**
     * Builds a new list on each call, so a null fotos gives an empty list rather than null.
     * Entries whose file is null or "" are skipped, and video entries are kept because isVideo is
     * not checked. Example: files "a.jpg", "" and null give ["a.jpg"].
     */
    public ArrayList<String> getFotos() {
        ArrayList<String> imagenes=new ArrayList<>();
        if(this.fotos!=null) {
            for (ImagenPunto imagen : this.fotos) {
                if(imagen.getImage()!=null && !imagen.getImage().equals("")){
                    imagenes.add(imagen.getImage());
                }
            }
        }
        return imagenes;
    }

    /**
     * Works like getFotos on the service names: null servicios gives an empty list and blank or
     * null names are dropped. Example: names "Wifi" and "" give ["Wifi"].
     */
    public ArrayList<String> getServicios() {
        ArrayList<String> servicioList=new ArrayList<>();
        if(this.servicios!=null) {
            for (ServicePunto servicio : this.servicios) {
                if(servicio.getTitle()!=null && !servicio.getTitle().equals("")){
                    servicioList.add(servicio.getTitle());
                }
            }
        }
        return servicioList;
    }

    /**
     * Returns the Spanish slug, slug_es.
     */
    public String getSlug() {
        return slug_es;
    }

    /**
     * Latitude and longitude are returned as raw strings, so callers must parse them and handle
     * null.
     */
    public String getLatitud() {
        return latitud;
    }

    public String getLongitud() {
        return longitud;
    }

    public String getYourentabike(){
        return yourentabike;
    }
    public String getYourentabikeplt(){
        return yourentabikeplt;
    }

    /**
     * Returns the stored list, so the result is null when the JSON had no "rutas" key, unlike
     * getFotos and getServicios.
     */
    public ArrayList<Evento.RutaEvento> getRutas() {
        return rutas;
    }
}
