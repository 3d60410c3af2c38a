/*
 * Describes one trip as delivered in JSON: text details, contact and price as strings, up to three
 * titled link buttons, and lists of collaborators, routes, points, photos and services. Gson fills
 * each field from the key in its @SerializedName, and the inner classes give the shape of the list
 * elements. Besides plain getters, three helpers flatten the photo, service and collaborator lists
 * into lists of non-empty strings. favorito is the only field with a setter.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Viaje implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("slug")
    private String slug;
    @SerializedName("titulo")
    private String titulo;
    @SerializedName("informacion")
    private String informacion;
    @SerializedName("telefono")
    private String telefono;
    @SerializedName("mail")
    private String mail;
    @SerializedName("ibplevel")
    private String ibplevel;
    @SerializedName("fecha")
    private String fecha;
    /**
     * Price, difficulty, distance and elevation stay strings exactly as received; any numeric use
     * needs parsing by the caller.
     */
    @SerializedName("precio")
    private String precio;
    @SerializedName("dificultad")
    private String dificultad;
    @SerializedName("distancia")
    private String distancia;
    @SerializedName("desnivel")
    private String desnivel;
    @SerializedName("colaboradores")
    private ArrayList<ColaboradorViaje> colaboradores;
    /**
     * Route elements are parsed as Evento.RutaEvento, not as the RutaViaje class declared below.
     */
    @SerializedName("rutas")
    private ArrayList<Evento.RutaEvento> rutas;
    @SerializedName("puntos")
    private ArrayList<Punto> puntos;
    @SerializedName("fotos")
    private ArrayList<ImagenViaje> fotos;
    @SerializedName("shared")
    private String shared;
    @SerializedName("urlinscripcion")
    private String urlinscripcion;
    @SerializedName("nombreorganiza")
    private String nombreorganiza;
    @SerializedName("clon")
    private String clon;
    @SerializedName("servicios")
    private ArrayList<ServicioViaje> servicios;
    /**
     * Three independent url/title pairs, one per button; either half of any pair may be null when
     * the key is absent.
     */
    @SerializedName("btn1url")
    private String btn1url;
    @SerializedName("btn1titulo")
    private String btn1titulo;
    @SerializedName("btn2url")
    private String btn2url;
    @SerializedName("btn2titulo")
    private String btn2titulo;
    @SerializedName("btn3url")
    private String btn3url;
    @SerializedName("btn3titulo")
    private String btn3titulo;
    @SerializedName("favorito")
    private String favorito;


    public String getClon() {
        return clon;
    }

    public String getFavorito() {
        return favorito;
    }

    public void setFavorito(String favorito) {
        this.favorito = favorito;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getId() {
        return id;
    }

    public String getInformacion() {
        return informacion;
    }

    public String getTelefono() {
        return telefono;
    }

    public ArrayList<ColaboradorViaje> getColaboradores() {
        return colaboradores;
    }

    public ArrayList<ImagenViaje> getFotos() {
        return fotos;
    }

    /**
     * Builds a new list of photo file names in server order, skipping entries whose imagen is null
     * or empty. For example, entries a.jpg, empty and null give [a.jpg]. Videos are included
     * because isVideo is not checked. fotos must be non-null; if the JSON lacked the key, the loop
     * throws NullPointerException.
     */
    public ArrayList<String> getUrlsFotos() {
        ArrayList<String> fotos = new ArrayList<>();

        for (ImagenViaje i : this.fotos){
            if (i.getImage()!=null&&!i.getImage().equals("")) {
                fotos.add(i.getImage());
            }
        }
        return fotos;
    }

    /**
     * Same filtering as getUrlsFotos, applied to service names: order is kept, duplicates stay,
     * and servicios must be non-null.
     */
    public ArrayList<String> getServiciosStrings() {
        ArrayList<String> servicios = new ArrayList<>();

        for (ServicioViaje sv : this.servicios){
            if (sv.getNombre()!=null&&!sv.getNombre().equals("")) {
                servicios.add(sv.getNombre());
            }
        }
        return servicios;
    }

    /**
     * Same filtering for collaborator names; colaboradores must be non-null, or iteration throws.
     */
    public ArrayList<String> getColaboradoresStrings() {
        ArrayList<String> colaboradores = new ArrayList<>();

        for (ColaboradorViaje cv : this.colaboradores){
            if (cv.getNombre()!=null&&!cv.getNombre().equals("")) {
                colaboradores.add(cv.getNombre());
            }
        }
        return colaboradores;
    }

    public ArrayList<Punto> getPuntos() {
        return puntos;
    }

    public ArrayList<Evento.RutaEvento> getRutas() {
        return rutas;
    }

    public ArrayList<ServicioViaje> getServicios() {
        return servicios;
    }

    public String getMail() {
        return mail;
    }

    public String getIbplevel() {
        return ibplevel;
    }

    public String getFecha() {
        return fecha;
    }

    public String getPrecio() {
        return precio;
    }

    public String getShared() {
        return shared;
    }

    public String getUrlinscripcion() {
        return urlinscripcion;
    }

    public String getNombreorganiza() {
        return nombreorganiza;
    }

    public String getDificultad() {
        return dificultad;
    }

    public String getDistancia() {
        return distancia;
    }

    public String getDesnivel() {
        return desnivel;
    }

    public String getSlug() {
        return slug;
    }

    public String getBtn1url() {
        return btn1url;
    }

    public String getBtn1titulo() {
        return btn1titulo;
    }

    public String getBtn2url() {
        return btn2url;
    }

    public String getBtn2titulo() {
        return btn2titulo;
    }

    public String getBtn3url() {
        return btn3url;
    }

    public String getBtn3titulo() {
        return btn3titulo;
    }

    /**
     * One photo or video of the trip; the file name comes from the key imagen.
     */
    public class ImagenViaje implements Serializable{
        @SerializedName("id")
        private String id;
        @SerializedName("imagen")
        private String file;
        @SerializedName("isVideo")
        private String isVideo;

        /**
         * Only the exact string 1 counts as video; null, 0, true or any other text gives false.
         */
        public boolean isVideo(){
            if (isVideo==null) return false;
            return isVideo.equals("1");
        }

        public String getImage() {
            return file;
        }
    }

    /**
     * One service offered on the trip; only its name is exposed.
     */
    public class ServicioViaje implements Serializable{
        @SerializedName("id")
        private String id;
        @SerializedName("nombre")
        private String nombre;

        public String getNombre() {
            return nombre;
        }

    }

    /**
     * Route entry in which every value, including dates, times, distances and levels, is kept as
     * text and returned unchanged by its getters.
     */
    public class RutaViaje implements Serializable {
        @SerializedName("id")
        private String id;
        @SerializedName("idevento")
        private String idevento;
        @SerializedName("idruta")
        private String idruta;
        @SerializedName("nombre")
        private String nombre;
        @SerializedName("dificultad")
        private String dificultad;
        @SerializedName("nivel")
        private String nivel;
        @SerializedName("distancia")
        private String distancia;
        @SerializedName("desnivel")
        private String desnivel;
        @SerializedName("tiempo")
        private String tiempo;
        @SerializedName("fechaeventoruta")
        private String fechaeventoruta;
        @SerializedName("horaeventoruta")
        private String horaeventoruta;
        @SerializedName("imagen")
        private String imagen;
        @SerializedName("inscripcion")
        private String inscripcion;

        public String getInscripcion() {
            return inscripcion;
        }

        public String getNombre() {
            return nombre;
        }

        public String getId() {
            return id;
        }

        public String getDesnivel() {
            return desnivel;
        }

        public String getDificultad() {
            return dificultad;
        }

        public String getDistancia() {
            return distancia;
        }

        public String getIdevento() {
            return idevento;
        }

        public String getIdruta() {
            return idruta;
        }

        public String getFechaeventoruta() {
            return fechaeventoruta;
        }

        public String getHoraeventoruta() {
            return horaeventoruta;
        }

        public String getNivel() {
            return nivel;
        }

        public String getTiempo() {
            return tiempo;
        }

        public String getImagen() {
            return imagen;
        }
    }

    /**
     * One collaborator; the email key is stored in mail and imagen in file, and only the name and
     * image have getters.
     */
    public class ColaboradorViaje implements Serializable{
        @SerializedName("id")
        private String id;
        @SerializedName("nombre")
        private String nombre;
        @SerializedName("email")
        private String mail;
        @SerializedName("imagen")
        private String file;
        @SerializedName("url")
        private String url;

        public String getNombre() {
            return nombre;
        }
        public String getImage() {
            return file;
        }
    }
}
