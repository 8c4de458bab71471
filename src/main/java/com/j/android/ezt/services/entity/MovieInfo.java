/*
 * Gson fills these public fields by their exact names, capitals included, from the JSON keys.
 */
package com.j.android.ezt.services.entity;

/**
 * Movie details the server attaches to a result; Subtitles is the link of its subtitle file.
 */
public class MovieInfo {
    public String Title;
    /**
     * A Float, so a missing rating stays null instead of reading as 0.
     */
    public Float imdbRating;
    public String Year;
    public String Runtime;
    public String Genre;
    public String Plot;
    public String Poster;
    public String Subtitles;
}
