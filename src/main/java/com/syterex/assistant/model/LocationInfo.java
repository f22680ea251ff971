/*
 * Plain holder for a location's city, province and adcode strings.
 */
package com.syterex.assistant.model;

public class LocationInfo {
    public String city;
    public String province;
    public String adcode;

    public LocationInfo(String city, String province, String adcode) {
        this.city = city;
        this.province = province;
        this.adcode = adcode;
    }
}
