/*
 * Models a location tree read from JSON: this top-level item holds Ccaa entries, each Ccaa holds
 * Provincia entries, and each Provincia holds Municipio entries. Every level has a string id and
 * name with getters, and child lists are returned as stored, null when the key is absent. The
 * nested types are inner classes, so each instance belongs to an instance of its enclosing class.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ItemLocation implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("nombre")
    private String nombre;
    @SerializedName("ccaa")
    private ArrayList<Ccaa> ccaa;

    public String getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public ArrayList<Ccaa> getCcaa() {
        return ccaa;
    }

    public class Ccaa implements Serializable {
        @SerializedName("id")
        private String id;
        @SerializedName("nombre")
        private String nombre;
        @SerializedName("provincias")
        private ArrayList<Provincia> provincias;
        @SerializedName("idpais")
        private String idpais;

        public String getId() {
            return id;
        }

        public String getNombre() {
            return nombre;
        }

        public ArrayList<Provincia> getProvincias() {
            return provincias;
        }

        public class Provincia implements Serializable {
            @SerializedName("id")
            private String id;
            /**
             * Unlike the other levels, the province name comes from the key "nombre_es" rather
             * than "nombre".
             */
            @SerializedName("nombre_es")
            private String nombre;
            @SerializedName("idccaa")
            private String idccaa;
            @SerializedName("municipios")
            private ArrayList<Municipio> municipios;

            public String getId() {
                return id;
            }

            public String getNombre() {
                return nombre;
            }

            public ArrayList<Municipio> getMunicipios() {
                return municipios;
            }

            /**
             * Leaf of the tree: this level has no child list.
             */
            public class Municipio implements Serializable {
                @SerializedName("id")
                private String id;
                @SerializedName("nombre")
                private String nombre;
                @SerializedName("idprovincia")
                private String idprovincia;

                public String getId() {
                    return id;
                }

                public String getNombre() {
                    return nombre;
                }
            }
        }
    }
}
