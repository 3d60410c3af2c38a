/*
 * Place record, mapped from JSON by Gson and Serializable, that also serves as a row in a mixed
 * list: getPlacesWithSections flattens sections into one list and inserts name-only placeholder
 * places as headers, which isSection later recognises. Availability checks read the device clock:
 * hasTimetable confirms today falls in the optional date range and that hours exist, and isOpened
 * then matches the current weekday and time against that day's opening intervals. Negative ids
 * mark towns.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import lombok.Data;

@Data
public class Place implements Serializable{

    //Basic info
    @SerializedName("id")
    private final int id;
    @SerializedName("nombre")
    private String name;
    @SerializedName("descripcion")
    private String description;
    @SerializedName("fotos")
    private final List<String> urlsImages;
    @SerializedName("dificultat")
    private final String titleScore;
    @SerializedName("dificultad_id")
    private int score;
    @SerializedName("numero_comentarios")
    private int commentsCount;
    @SerializedName("comentarios")
    private List<Comment> comments;
    @SerializedName("proximidad")
    private final float proximity;
    @SerializedName("distancia")
    private float distance;
    @SerializedName("latLong")
    private LatLong latLong;
    @SerializedName("servicios")
    private final List<String> services;
    @SerializedName("type")
    private int type;
    @SerializedName("url")
    private String web;
    private String formattedDistance;

    //Availability
    @SerializedName("horarios")
    private List<Timetable> timetables;
    @SerializedName("fecha_apertura")
    private String openingDate;
    @SerializedName("fecha_cierre")
    private String endingDate;

    @SerializedName("slug_es")
    private String slug;

    /**
     * Both formats are zero-padded and fixed-width, so plain string comparison of their output
     * orders values the same way as the dates and times themselves, which hasTimetable and
     * isOpened rely on.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private static final SimpleDateFormat HOUR_FORMAT = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

    public Place(int id, List<String> urlsImages, String titleScore, float proximity, List<String> services) {
        this.id = id;
        this.urlsImages = urlsImages;
        this.titleScore = titleScore;
        this.proximity = proximity;
        this.services = services;
    }

    /**
     * Header placeholder: id 0 and a name, exactly the combination isSection tests for.
     */
    public Place(String title) {
        this.id = 0;
        this.urlsImages = null;
        this.titleScore = null;
        this.proximity = 0.0f;
        this.services = null;
        this.name = title;
    }

    /**
     * Sections with a null or empty name add only their places, with no header row; e.g. section A
     * with two places and an unnamed section B with one place give [A header, p1, p2, p3].
     */
    public static List<Place> getPlacesWithSections(List<Section> sections){
        List<Place> places = new ArrayList<>();
        for (Section section : sections){
            if (section.getName() != null && section.getName().length() > 0) {
                places.add(new Place(section.getName()));
            }
            places.addAll(section.getPlaces());
        }
        return places;
    }

    public boolean isSection(){
        return this.name != null && this.name.length() > 0 && this.id == 0;
    }

    /**
     * Negative ids mark towns; section headers use 0.
     */
    public boolean isTown() { return this.id < 0; }

    public boolean hasTimetable(){
        Calendar cal = Calendar.getInstance();
        String currentDay = DATE_FORMAT.format(cal.getTime());
        // A missing opening or closing date means no date limit; otherwise today must lie between
        // both ends, inclusive.
        boolean isInRange = this.openingDate == null || this.endingDate == null ||
                (currentDay.compareTo(this.openingDate) >= 0 && currentDay.compareTo(this.endingDate) <= 0);
        return isInRange && this.timetables != null && !this.timetables.isEmpty();
    }

    public boolean isOpened(){
        Calendar cal = Calendar.getInstance();
        String currentHour = HOUR_FORMAT.format(cal.getTime());
        int currentDay = getTimetableDay(cal.get(Calendar.DAY_OF_WEEK));
        if (hasTimetable()) {
            for (Timetable timetable : this.timetables) {
                // Only timetables whose day equals today are checked, so hours listed for other
                // days never count.
                if (timetable.getDay() == currentDay) {
                    for (Timetable.OpeningHours openingHours : timetable.getOpeningHours()) {
                        // Start is inclusive and end exclusive: with hours 09:00 to 14:00, "13:59"
                        // counts as open but "14:00" does not.
                        if (currentHour.compareTo(openingHours.timestampStart) >= 0 &&
                                currentHour.compareTo(openingHours.timestampEnd) < 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // Maps Calendar's day of week (Sunday first) to the timetable day (Monday = 1 ... Sunday = 7)
    private int getTimetableDay(int day){
        switch (day){
            case Calendar.MONDAY:
                return 1;
            case Calendar.TUESDAY:
                return 2;
            case Calendar.WEDNESDAY:
                return 3;
            case Calendar.THURSDAY:
                return 4;
            case Calendar.FRIDAY:
                return 5;
            case Calendar.SATURDAY:
                return 6;
            case Calendar.SUNDAY:
                return 7;
        }
        // Falls back to Monday for any value outside Calendar's seven day constants.
        return 1;
    }

    public String getSlug(){ return this.slug; }
}
