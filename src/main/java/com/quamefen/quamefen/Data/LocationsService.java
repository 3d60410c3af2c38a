/*
 * Stores two lists of ItemLocation as Gson JSON strings in the app's default SharedPreferences,
 * one under the key "locations" and one under "allLocations". Each setter serializes the whole
 * list and writes it with commit, replacing the previous value. Each getter reads the string back
 * and deserializes it, or returns a new empty list when the key is missing or empty. The two pairs
 * share only the preferences file, so a list written by one setter is only read back by its
 * matching getter.
 */
package com.quamefen.quamefen.Data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quamefen.quamefen.Domain.ItemLocation;

import java.util.ArrayList;
import java.util.List;

public class LocationsService {

    public static void setLocations(Context context, ArrayList<ItemLocation> locations) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        Gson gson = new Gson();
        editor.putString("locations", gson.toJson(locations));
        // commit writes to disk on the calling thread before returning, so a getter called
        // straight afterwards sees the new list.
        editor.commit();
    }

    public static ArrayList<ItemLocation> getLocations(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        Gson gson = new Gson();
        String aux = sharedPref.getString("locations", "");
        ArrayList<ItemLocation> locations = new ArrayList<>();
        if (!aux.equals("")) {
            // Gson builds an ArrayList for a List type token, which is what lets the result be
            // assigned to ArrayList; a stored "null" (from setLocations with null) deserializes to
            // null rather than to an empty list.
            locations = gson.fromJson(aux, new TypeToken<List<ItemLocation>>() {
            }.getType());
            return locations;
        }
        return locations ;
    }

    public static void setAllLocations(Context context, ArrayList<ItemLocation> locations) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        Gson gson = new Gson();
        editor.putString("allLocations", gson.toJson(locations));
        editor.commit();
    }

    /**
     * Works like getLocations but reads the "allLocations" key, so the two lists never overwrite
     * each other.
     */
    public static ArrayList<ItemLocation> getAllLocations(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        Gson gson = new Gson();
        String aux = sharedPref.getString("allLocations", "");
        ArrayList<ItemLocation> locations = new ArrayList<>();
        if (!aux.equals("")) {
            locations = gson.fromJson(aux, new TypeToken<List<ItemLocation>>() {
            }.getType());
            return locations;
        }
        return locations ;
    }

}
