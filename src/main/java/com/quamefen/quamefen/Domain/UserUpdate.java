/*
 * Profile update request: a User plus a new password. The new password is serialized under
 * nueva_clave, while the inherited password still goes out as clave.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

public class UserUpdate extends User{
    @SerializedName("nueva_clave")
    private final String newPassword;
    public UserUpdate (String email, String password, String name, String lastName, String country, String zip, String newPassword, String province) {
        super(email, password, name, lastName, country, zip, null, province);
        this.newPassword = newPassword;
    }
}
