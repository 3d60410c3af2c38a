/*
 * Keeps per-device user state in the default SharedPreferences: the signed-in user, a route to
 * display, a Facebook-login flag, a Clon object and a chat background URL, each under its own key.
 * Objects are stored as Gson JSON and plain values as they are, and every write uses commit, so it
 * is on disk before the method returns. getNewUser prefers the "newUser" key and, when that is
 * empty, builds a NewUser from an entry stored under "user", returning null if neither exists.
 * logout and the getters treat an empty string the same as a missing key.
 */
package com.quamefen.quamefen.Data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Domain.Clon;
import com.quamefen.quamefen.Domain.NewUser;
import com.quamefen.quamefen.Domain.Ruta;
import com.quamefen.quamefen.Domain.User;

public class UserService {

    public static NewUser getNewUser(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String aux = sharedPref.getString("newUser", "");
        // An empty string means either never set or cleared by logout; both take the fallback path
        // below.
        if (!aux.equals("")) {

            NewUser user = gson.fromJson(aux, new TypeToken<NewUser>() {
            }.getType());
            return user;
        } else {
            String oldUserJson = sharedPref.getString("user", "");
            // When "user" is missing too, oldUserJson is empty and Gson returns null for empty
            // input, so the method ends by returning null.
            User oldUser = gson.fromJson(oldUserJson, new TypeToken<User>() {
            }.getType());
            if (oldUser != null) {
                // Only the fields copied below carry over, and the rest keep NewUser's defaults;
                // the result is not saved back, so the conversion runs again on every call until
                // setNewUser stores a value.
                NewUser user = new NewUser();
                user.setNombre(oldUser.getName());
                user.setNombremunicipio(oldUser.getMunicipioNombre());
                user.setApellidos(oldUser.getLastName());
                user.setId(oldUser.getId());
                user.setDeportefavorito(oldUser.getDeportefavorito());
                user.setLogin(oldUser.getEmail());
                user.setDescripcion(oldUser.getDescripcion());
                user.setFechanac(oldUser.getFechanac());
                user.setImagen(oldUser.getImagen());
                user.setGenero(oldUser.getGender());
                return user;
            }
            return null;
        }
    }

    public static void setNewUser(Context context, NewUser user) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        Gson gson = new Gson();
        // Passing a null user stores "null", which getNewUser then deserializes to null without
        // trying the "user" fallback.
        editor.putString("newUser", gson.toJson(user));
        editor.commit();
    }

    public static void logout(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Writes an empty string instead of removing the key; getNewUser treats that the same as a
        // missing value.
        editor.putString("newUser", "");
        editor.commit();
    }

    public static void setRouteForView(Context context, Ruta ruta) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        Gson gson = new Gson();
        editor.putString("routeForView", gson.toJson(ruta));
        editor.commit();
    }

    /**
     * Returns null when no route has been stored, so callers must check before use.
     */
    public static Ruta getRouteForView(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        Gson gson = new Gson();
        String aux = sharedPref.getString("routeForView", "");
        Ruta ruta;
        if (!aux.equals("")) {
            ruta = gson.fromJson(aux, new TypeToken<Ruta>() {
            }.getType());
            return ruta;
        }
        return null;
    }

    public static void setLoggedWithFacebook(Context context, boolean state) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("loggedWithFacebook", state);
        editor.commit();
    }

    public static boolean getLoggedWithFacebook(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when the flag has never been written.
        return sharedPref.getBoolean("loggedWithFacebook", false);
    }

    public static void setConfig(Context context, Clon config) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        Gson gson = new Gson();
        editor.putString("clonConfig", gson.toJson(config));
        editor.commit();
    }

    public static Clon getConfig(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String aux = sharedPref.getString("clonConfig", "");
        // No empty check is needed here because Gson returns null for an empty string, so a
        // missing config yields null.
        Clon config = gson.fromJson(aux, new TypeToken<Clon>() {
        }.getType());
        if (config != null) {
            return config;
        }
        return null;
    }

    public static void setChatBg(Context context, String url) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("chat_bg_image", url);
        editor.commit();
    }

    public static String getChatBg(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty or missing value is returned as null, so storing an empty URL reads back the
        // same as never storing one.
        String aux = sharedPref.getString("chat_bg_image", "");
        if (!aux.equals("")) {
            return aux;

        }
        return null;
    }
}
