/*
 * Wraps a NewUser and a lang string under the keys user and lang for Gson. Both fields are set
 * once in the constructor and have no getters.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

//define fields according to API
public class UpdateUser {
    @SerializedName("user")
    private NewUser user;
    @SerializedName("lang")
    private String lang;

    public UpdateUser(NewUser user, String lang) {
        this.user = user;
        this.lang = lang;
    }
}
