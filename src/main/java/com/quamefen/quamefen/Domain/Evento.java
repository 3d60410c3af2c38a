/*
 * Holds one event as read from JSON through Gson, whose @SerializedName keys map each field. Every
 * scalar, including dates, times, fees, counts and the favourite flag, is kept as a String with no
 * parsing or checks, so callers do any conversion. Nested lists carry the event's routes,
 * participant users and media items, and getUrlsFotos filters the media list down to plain image
 * strings. Getters return the stored values directly, and only favorito has a setter.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Evento implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("titulo")
    private String titulo;
    @SerializedName("subtitulo")
    private String subtitulo;
    @SerializedName("informacion")
    private String informacion;
    @SerializedName("maxparticipantes")
    private String maxparticipantes;
    @SerializedName("nombreorganiza")
    private String nombreorganiza;
    @SerializedName("mail")
    private String mail;
    @SerializedName("instagram")
    private String instagram;
    @SerializedName("facebook")
    private String facebook;
    @SerializedName("twitter")
    private String twitter;
    @SerializedName("web")
    private String web;
    @SerializedName("telefono")
    private String telefono;
    @SerializedName("urlinscripcion")
    private String urlinscripcion;
    @SerializedName("tasainscripcion")
    private String tasainscripcion;
    @SerializedName("fechalimiteinscrip")
    private String fechalimiteinscrip;
    @SerializedName("fechainicio")
    private String fechainicio;
    @SerializedName("idopcion")
    private String idopcion;
    @SerializedName("idmunicipio")
    private String idmunicipio;
    @SerializedName("fechafin")
    private String fechafin;
    @SerializedName("horainicio")
    private String horainicio;
    @SerializedName("horafin")
    private String horafin;
    @SerializedName("shared")
    private String shared;
    @SerializedName("rutas")
    private ArrayList<RutaEvento> rutas;
    @SerializedName("participantes")
    private ArrayList<User> participantes;
    @SerializedName("fotos")
    private ArrayList<ImagenEvento> fotos;
    /**
     * Kept as text rather than boolean; as the only field with a setter, it can be updated in
     * place after loading without rebuilding the event.
     */
    @SerializedName("favorito")
    private String favorito;

    /**
     * Three optional link buttons, each a URL paired with a title from a *_es key; each pair is
     * read through its two matching getters and is null when its keys are absent.
     */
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

    @SerializedName("clon")
    private String clon;

    /**
     * Free-text date description kept beside the separate start and end date and time fields;
     * nothing here derives one from the other.
     */
    @SerializedName("descripcion_fecha")
    private String descripcion_fecha;

    public String getTelefono() {
        return telefono;
    }

    public String getMail() {
        return mail;
    }

    public String getWeb() {
        return web;
    }

    public String getInstagram() {
        return instagram;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getDescripcion_fecha() {
        return descripcion_fecha;
    }

    public String getClon() {
        return clon;
    }

    public String getFavorito() {
        return favorito;
    }

    public void setFavorito(String favorito) {
        this.favorito = favorito;
    }

    public String getId() {
        return id;
    }

    public String getNombreorganiza() {
        return nombreorganiza;
    }

    public String getTitle() {
        return titulo;
    }

    public String getSubtitulo() {
        return subtitulo;
    }

    public String getInformacion() {
        return informacion;
    }

    public String getUrlinscripcion() {
        return urlinscripcion;
    }

    public String getShared() {
        return shared;
    }

    public String getTasainscripcion() {
        return tasainscripcion;
    }

    public String getFechainicio() {
        return fechainicio;
    }

    public String getFechafin() {
        return fechafin;
    }

    public String getHorainicio() {
        return horainicio;
    }

    public String getHorafin() {
        return horafin;
    }

    /**
     * These list getters return the stored instances, so changes made by callers show up in this
     * event, and they return null if the JSON lacked the key.
     */
    public ArrayList<RutaEvento> getRutas() {
        return rutas;
    }

    public ArrayList<User> getParticipantes() {
        return participantes;
    }

    public ArrayList<ImagenEvento> getFotos() {
        return fotos;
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
     * Collects the image string of each media item in original order, skipping null and empty
     * ones; video entries are kept too, because only the string is checked. Example: items with
     * "a.jpg", "" and null give ["a.jpg"]. The fotos list must be non-null, or the loop throws
     * NullPointerException.
     */
    public ArrayList<String> getUrlsFotos() {
        ArrayList<String> listAux = new ArrayList<>();
        for (ImagenEvento foto : fotos) {
            // The null test must stay first: && short-circuits, so equals is never called on a
            // null image.
            if (foto.getImage() != null && !foto.getImage().equals("")) {
                listAux.add(foto.getImage());
            }
        }
        return listAux;
    }

    public class RutaEvento implements Serializable {
        @SerializedName("id")
        private String id;
        @SerializedName("nombre")
        private String nombre;
        @SerializedName("distancia")
        private String distancia;
        @SerializedName("desnivel")
        private String desnivel;
        @SerializedName("dificultad")
        private String dificultad;
        @SerializedName("idevento")
        private String idevento;
        @SerializedName("idruta")
        private String idruta;
        @SerializedName("fechaeventoruta")
        private String fechaeventoruta;
        @SerializedName("horaeventoruta")
        private String horaeventoruta;
        @SerializedName("nivel")
        private String nivel;
        @SerializedName("tiempo")
        private String tiempo;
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
     * One media entry of the event; its location arrives under the JSON key "imagen", is stored in
     * file and is read through getImage.
     */
    public class ImagenEvento implements Serializable {
        @SerializedName("id")
        private String id;
        @SerializedName("imagen")
        private String file;

        @SerializedName("isVideo")
        private String isVideo;

        /**
         * Only the exact string "1" counts as video: null gives false without calling equals, and
         * "0", "true" or "" also give false.
         */
        public boolean isVideo() {
            if (isVideo == null) return false;
            return isVideo.equals("1");
        }


        public String getImage() {
            return file;
        }
    }
}
