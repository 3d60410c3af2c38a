/*
 * Models one route as exchanged with a JSON API: Gson fills the private fields by the keys in
 * their @SerializedName annotations. Every scalar field, including numbers, flags and coordinates,
 * is kept as a raw String. Nested lists carry the track points, photos, ratings, categorized
 * places and stats, and the inner ImagenRuta describes one photo or video entry. Accessors are
 * plain field access except getTitle, which reads nombre, and getFotos, which builds a filtered
 * list of image names. Some fields have only a getter and others only a setter, so how a field is
 * used depends on which accessor exists.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

//define fields according to API
public class Ruta implements Serializable {

    /**
     * Returns the favorito value exactly as received, with no conversion to a boolean; callers
     * decide what the string means.
     */
    public String getFavorito() {
        return favorito;
    }

    public void setFavorito(String favorito) {
        this.favorito = favorito;
    }

    //region ATTRIBUTES
        @SerializedName("slug")
        private String slug;
        @SerializedName("id")
        private String id;
        @SerializedName("nombre")
        private String nombre;
        @SerializedName("idusuario")
        private String idusuario;
        @SerializedName("fechaalta")
        private String fechaalta;
        @SerializedName("eliminado")
        private String eliminado;
        @SerializedName("iddeporte")
        private String iddeporte;
        @SerializedName("idmunicipio")
        private String idmunicipio;
        @SerializedName("idfranquicia")
        private String idfranquicia;
        @SerializedName("idrutasterrenos")
        private String idrutasterrenos;
        @SerializedName("idrutascategoriassub")
        private String idrutascategoriassub;
        @SerializedName("terreno")
        private String terreno;
        @SerializedName("descripcion")
        private String descripcion;
        @SerializedName("distancia")
        private String distancia;
        @SerializedName("tiempo")
        private String tiempo;
        @SerializedName("desnivel")
        private String desnivel;
        @SerializedName("nivel")
        private String nivel;
        @SerializedName("dificultad")
        private String dificultad;
        @SerializedName("valoracion")
        private String valoracion;
        @SerializedName("favorito")
        private String favorito;
        @SerializedName("publico")
        private String publico;
        @SerializedName("file_kml")
        private String file_kml;
        /**
         * Track points read from the ruta key; Gson leaves this null when the key is absent, and
         * getRuta passes that null on.
         */
        @SerializedName("ruta")
        private ArrayList<LatLong> ruta;
        @SerializedName("file_mapa")
        private String file_mapa;
        /**
         * Photo and video entries; getFotos loops over this list directly, so it must be non-null
         * before that call.
         */
        @SerializedName("fotos")
        private ArrayList<ImagenRuta> fotos;
        @SerializedName("lat_inicio")
        private String lat_inicio;
        @SerializedName("long_inicio")
        private String long_inicio;
        @SerializedName("lat_fin")
        private String lat_fin;
        @SerializedName("long_fin")
        private String long_fin;
        @SerializedName("validado")
        private String validado;
        @SerializedName("webslug")
        private String webslug;
        @SerializedName("clon")
        private String clon;
        @SerializedName("ibplevel")
        private String ibplevel;
        @SerializedName("ideventousuario")
        private String ideventousuario;
        @SerializedName("destacado")
        private String destacado;
        @SerializedName("ciclismo")
        private String ciclismo;
        @SerializedName("usuario")
        private String usuario;
        @SerializedName("shared")
        private String shared;
        /**
         * Filled from the valoraciones key even though the Java name is comentarios; renaming
         * either side breaks the mapping.
         */
        @SerializedName("valoraciones")
        private ArrayList<NewComment> comentarios;
        @SerializedName("categorizedPlacesRoutes")
        private ArrayList<NewCategorizedPlacesRoute> categorizedPlacesRoutes;
        @SerializedName("route_stats")
        private ArrayList<NewRouteStats> route_stats;
    //endregion
    //region ATTRIBUTES CLASSES
        public class ImagenRuta implements Serializable {
            /**
             * Identifier of this media entry, kept as the raw string from the API.
             */
            @SerializedName("id")
            private String id;
            /**
             * The JSON key imagen lands in the field named file, which getImage returns.
             */
            @SerializedName("imagen")
            private String file;
            /**
             * Raw flag string; read it through isVideo, since only the exact value 1 means a
             * video.
             */
            @SerializedName("isVideo")
            private String isVideo;

            /**
             * Treats a missing flag as not a video and compares exactly: "1" gives true, while
             * "0", "true" or " 1" give false.
             */
            public boolean isVideo() {
                if (isVideo == null) {
                    return false;
                }
                return isVideo.equals("1");
            }
            /**
             * Returns the imagen value unchanged, which may be null or empty; getFotos skips both
             * cases.
             */
            public String getImage() {
                return file;
            }
        }
    //endregion ATTRIBUTES CLASSES
    //region ACCESORS
        //region GETS
            public String getUsuario() {
                // Read-only from this class: usuario, clon, ibplevel, terreno, webslug and slug
                // have no setter, so only deserialization fills them.
                return usuario;
            }

            public String getClon(){
                return clon;
            }

            public String getIbplevel() {
                return ibplevel;
            }

            public String getTerreno() {
                return terreno;
            }

            public String getIddeporte() {
                return iddeporte;
            }

            public String getWebslug() {
                return webslug;
            }

            public String getSlug(){
                return slug;
            }

            public String getId() {
                return id;
            }

            /**
             * The title comes from the nombre field, which setNombre writes.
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

            public String getNivel() {
                return nivel;
            }

            public String getDesnivel() {
                return desnivel;
            }

            public String getTiempo() {
                return tiempo;
            }

            public String getIdusuario() {
                return idusuario;
            }

            /**
             * Returns the stored list itself, not a copy, so adding to or clearing the result
             * changes this route's stats.
             */
            public ArrayList<NewRouteStats> getRouteStats() {
                return route_stats;
            }

            /**
             * Builds a fresh list of image names on each call, keeping their order and skipping
             * entries whose imagen is null or empty; video entries are not filtered out. For
             * example, entries holding "a.jpg", null, "" and a video "v.mp4" yield ["a.jpg",
             * "v.mp4"]. A null fotos list makes the loop throw NullPointerException.
             */
            public ArrayList<String> getFotos() {
                ArrayList<String> r = new ArrayList<>();
                for (ImagenRuta i : fotos) {
                    if (i.getImage() != null && !i.getImage().equals("")){
                        r.add(i.getImage());
                    }
                }
                return r;
            }

            /**
             * Returns the unfiltered entries, including empty ones and their video flags, for
             * callers that need more than the names.
             */
            public ArrayList<ImagenRuta> getFotosObjects() {
                return fotos;
            }

            public String getDificultad() {
                return dificultad;
            }

            public ArrayList<NewCategorizedPlacesRoute> getCategorizedPlacesRoutes() { return categorizedPlacesRoutes; }

            public ArrayList<NewComment> getComentarios() {
                return comentarios;
            }

            /**
             * Returns the same list Gson built from the ruta key, in the order the points arrived.
             */
            public ArrayList<LatLong> getRuta() {
                return ruta;
            }

            /**
             * Start and end coordinates stay strings here; callers must parse them, and any of the
             * four may be null when its key is missing.
             */
            public String getLat_inicio() {
                return lat_inicio;
            }

            public String getLong_inicio() {
                return long_inicio;
            }

            public String getLat_fin() {
                return lat_fin;
            }

            public String getLong_fin() {
                return long_fin;
            }

            public String getShared() {
                return shared;
            }
        //endregion GETS
        //region SETS
            public void setNombre(String nombre) {
                // Writes the value that getTitle returns.
                this.nombre = nombre;
            }

            /**
             * Write-only: idmunicipio, destacado, ciclismo, fechaalta, eliminado, file_kml,
             * file_mapa, ideventousuario, idfranquicia, idrutascategoriassub, idrutasterrenos,
             * publico, validado and valoracion have setters but no getters. Their values leave the
             * object only through serialization or reflection.
             */
            public void setIdmunicipio(String idmunicipio) {
                this.idmunicipio = idmunicipio;
            }

            public void setId(String s) {
                this.id = s;
            }

            public void setDescripcion(String descripcion) {
                this.descripcion = descripcion;
            }

            public void setDesnivel(String desnivel) {
                this.desnivel = desnivel;
            }

            public void setDificultad(String dificultad) {
                this.dificultad = dificultad;
            }

            public void setDestacado(String destacado) {
                this.destacado = destacado;
            }

            public void setCategorizedPlacesRoutes(ArrayList<NewCategorizedPlacesRoute> categorizedPlacesRoutes) {
                this.categorizedPlacesRoutes = categorizedPlacesRoutes;
            }

            public void setCiclismo(String ciclismo) {
                this.ciclismo = ciclismo;
            }

            public void setComentarios(ArrayList<NewComment> comentarios) {
                this.comentarios = comentarios;
            }

            public void setDistancia(String distancia) {
                this.distancia = distancia;
            }

            public void setFechaalta(String fechaalta) {
                this.fechaalta = fechaalta;
            }

            public void setEliminado(String eliminado) {
                this.eliminado = eliminado;
            }

            public void setFile_kml(String file_kml) {
                this.file_kml = file_kml;
            }

            public void setFile_mapa(String file_mapa) {
                this.file_mapa = file_mapa;
            }

            public void setIdeventousuario(String ideventousuario) {
                this.ideventousuario = ideventousuario;
            }

            public void setFotos(ArrayList<ImagenRuta> fotos) {
                // Stores the given list reference, so later changes to that list show up in
                // getFotos and getFotosObjects.
                this.fotos = fotos;
            }

            public void setIddeporte(String iddeporte) {
                this.iddeporte = iddeporte;
            }

            public void setIdfranquicia(String idfranquicia) {
                this.idfranquicia = idfranquicia;
            }

            public void setIdrutascategoriassub(String idrutascategoriassub) {
                this.idrutascategoriassub = idrutascategoriassub;
            }

            public void setIdrutasterrenos(String idrutasterrenos) {
                this.idrutasterrenos = idrutasterrenos;
            }

            public void setIdusuario(String idusuario) {
                this.idusuario = idusuario;
            }

            public void setLat_fin(String lat_fin) {
                this.lat_fin = lat_fin;
            }

            public void setLat_inicio(String lat_inicio) {
                this.lat_inicio = lat_inicio;
            }

            public void setLong_fin(String long_fin) {
                this.long_fin = long_fin;
            }

            public void setLong_inicio(String long_inicio) {
                this.long_inicio = long_inicio;
            }

            public void setNivel(String nivel) {
                this.nivel = nivel;
            }

            public void setPublico(String publico) {
                this.publico = publico;
            }

            public void setRoute_stats(ArrayList<NewRouteStats> route_stats) {
                // Pairs with getRouteStats, which returns this same list.
                this.route_stats = route_stats;
            }

            public void setRuta(ArrayList<LatLong> ruta) {
                // Stores the list without copying; getRuta returns this same reference.
                this.ruta = ruta;
            }

            public void setTiempo(String tiempo) {
                this.tiempo = tiempo;
            }

            public void setShared(String shared) {
                this.shared = shared;
            }

            public void setValidado(String validado) {
                this.validado = validado;
            }

            public void setValoracion(String valoracion) {
                this.valoracion = valoracion;
            }

        //endregion SETS
    //endregion ACCESORS

}
