package com.syterex.assistant.model;

/**
 * A place found by the backend near a location: its name, address and coordinates.
 */
public class PlaceInfo {
    public String name;
    public String address;
    public String city;
    public String country;
    public double latitude;
    public double longitude;

    public PlaceInfo(String name, String address, String city, String country, double latitude, double longitude) {
        this.name = name;
        this.address = address;
        this.city = city;
        this.country = country;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
