/*
 * Serializable record, mapped from JSON by Gson, linking a request id to a user ("usuario") and a
 * group ("grupo"); it exposes only getters.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PrivateGroupRequest implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("usuario")
    private NewUser user;

    @SerializedName("grupo")
    private Group group;

    public String getId(){
        return id;
    }

    public NewUser getUser() {
        return user;
    }

    public Group getGroup() {
        return group;
    }
}
