/*
 * Holds one statistics entry from the server: a title and image plus one nested Stadistics object
 * with the measurements of a single route run. Gson fills both levels from the keys given in
 * @SerializedName, and no setters exist, so the values are read-only once parsed.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserStadistics implements Serializable {
    @SerializedName("title")
    private String title;
    @SerializedName("imagen")
    private String image;
    /**
     * results is a single object, not a list of runs.
     */
    @SerializedName("results")
    private Stadistics results;

    public String getTitle(){ return title;
    }

    public String getImage() {
        return image;
    }

    public Stadistics getResults() {
        return results;
    }

    /**
     * Measurements of one run. The numbers are primitive doubles, so any key absent from the JSON
     * yields 0.0. Units are whatever the server sends, and no conversion happens here.
     */
    public class Stadistics implements Serializable {
        @SerializedName("idruta")
        private String idruta;
        @SerializedName("idclon")
        private String idclon;
        @SerializedName("nombre_ruta")
        private String nombre_ruta;
        @SerializedName("fecha")
        private String fecha;
        @SerializedName("tiempo")
        private double tiempo;
        @SerializedName("velocidad_maxima")
        private double velocidad_maxima;
        @SerializedName("media")
        private double media;
        @SerializedName("distancia")
        private double distancia;
        @SerializedName("desnivel")
        private double desnivel;

        public String getIdruta() {
            return idruta;
        }

        public String getNombreRuta(){
            return nombre_ruta;
        }

        /**
         * fecha is kept as the raw string from the JSON; no date parsing is done.
         */
        public String getFecha() {
            return fecha;
        }

        public double getTiempo() {
            return tiempo;
        }

        public double getVelocidadMaxima() {
            return velocidad_maxima;
        }

        /**
         * Returns the value stored under the key media; several getter names here differ from the
         * field and key names, so match by the returned field.
         */
        public double getVelocidadMedia() {
            return media;
        }

        public double getDistancia() {
            return distancia;
        }

        public double getDesnivel() {
            return desnivel;
        }

        public String getIdclon() {
            return idclon;
        }
    }
}
