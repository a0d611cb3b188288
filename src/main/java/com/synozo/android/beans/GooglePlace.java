/*
 * A plain holder filled field by field through setters; rating, placeId and iconUrl can be set but
 * have no getter here.
 */
package com.synozo.android.beans;

/**
 * A place from a nearby-search result (or a picked map marker). The category starts empty and
 * collects the place types.
 */
public class GooglePlace {

    private String name;
    /**
     * Starts as the empty string rather than null, so text can be appended to it without a null
     * check.
     */
    private String category = "";
    private String rating;
    private String placeId;
    private String iconUrl;
    private String vicinity;
    /**
     * Coordinates in degrees as doubles; a place whose coordinates were never set reads 0.0, 0.0.
     */
    private double lat;
    private double lng;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getCategory() { return category; }

    public void setCategory(String category) { this.category = category; }

    public void setRating(String rating) { this.rating = rating; }

    public void setPlaceId(String placeId) { this.placeId = placeId; }

    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }

    public String getVicinity() { return vicinity; }

    public void setVicinity(String vicinity) { this.vicinity = vicinity; }

    public double getLat() { return lat; }

    public void setLat(double lat) { this.lat = lat; }

    public double getLng() { return lng; }

    public void setLng(double lng) { this.lng = lng; }
}
