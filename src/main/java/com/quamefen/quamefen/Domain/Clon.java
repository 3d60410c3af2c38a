/*
 * Holds app configuration read by Gson: colours, texts, a landing value, a name and one menu
 * entry's title, image, text, category, URL and passport flag. Only the menu entry fields have
 * getters here.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Domain class to represent a Clon in the application
 */
public class Clon implements Serializable {

    @SerializedName("texts")
    private String texts;

    @SerializedName("landing")
    private String landing;

    @SerializedName("urlButton")
    private String urlButton;

    @SerializedName("color_bg")
    private String color_bg;

    @SerializedName("color_primary")
    private String color_primary;

    @SerializedName("color_text_detail")
    private String color_text_detail;

    @SerializedName("color_text")
    private String color_text;

    @SerializedName("color_shadow")
    private String color_shadow;

    @SerializedName("menu0_imagen")
    private String menu0_imagen;

    @SerializedName("menu0_titulo")
    private String menu0_titulo;

    @SerializedName("text_menu_0")
    private String text_menu_0;

    /**
     * The nombre key fills name, unlike the snake_case fields that keep their JSON names.
     */
    @SerializedName("nombre")
    private String name;

    @SerializedName("menu0_categoria")
    private String menu0_categoria;

    @SerializedName("menu0_url")
    private String menu0_url;

    /**
     * Gson builds Clon through its implicit no-arg constructor, so this initializer runs and an
     * absent key leaves the flag false.
     */
    @SerializedName("menu0_passport")
    private boolean menu0_passport = false;

    public String getMenu0_titulo() {
        return menu0_titulo;
    }

    public String getText_menu_0() {
        return text_menu_0;
    }

    public String getMenu0_url() {
        return menu0_url;
    }

    public String getMenu0_imagen() {
        return menu0_imagen;
    }

    public boolean isMenu0_passport() { return menu0_passport; }
}
