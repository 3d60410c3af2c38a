/*
 * Receives an OAuth token and token secret together with two user ids from a JSON response; Gson
 * fills the fields, there are no setters, and each getter returns null when its key was absent.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

public class GarminResponse {
    @SerializedName("oauth_token")
    private String oauth_token;
    @SerializedName("oauth_token_secret")
    private String oauth_token_secret;
    @SerializedName("idusuario_garmin")
    private String idusuario_garmin;
    @SerializedName("idusuario")
    private String idusuario;

    public String getIdusuario() {
        return idusuario;
    }

    public String getIdusuario_garmin() {
        return idusuario_garmin;
    }

    public String getOauth_token() {
        return oauth_token;
    }

    public String getOauth_token_secret() {
        return oauth_token_secret;
    }
}
