package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Domain class to represent a ConfigResponse (Clon and User) in the application
 */
public class ConfigResponse implements Serializable {

    /**
     * Java serialization of this response also writes config and user, so NewUser must be
     * Serializable too.
     */
    @SerializedName("config")
    private Clon config;

    @SerializedName("user")
    private NewUser user;

    public Clon getConfig() {
        return this.config;
    }

    public NewUser getUser() {return this.user;}

}
