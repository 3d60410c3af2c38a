/*
 * Plain holder for one forecast day: image, day label and temperature, all strings set through
 * setters. Lombok's @Data adds equals, hashCode and toString, while the getters and setters are
 * written out by hand.
 */
package com.quamefen.quamefen.Domain;

import lombok.Data;

@Data
public class Weather {
    private String image;
    private String day;
    private String temperature;

    public void setDay(String day) {
        this.day = day;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getImage(){
        return image;
    }

    public String getDay(){
        return day;
    }

    public String getTemperature() {
        return temperature;
    }
}
