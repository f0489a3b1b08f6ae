/*
 * Plain mutable record that other code fills through setters and reads back through getters; no
 * method computes a value or looks at another field. The one rule it keeps is on the address: it
 * starts as "" and setAddress stores null as "", so getAddress never returns null. Name, city,
 * telephone and coordType stay null until set.
 */
package com.quavador.service.aimap.bean;

/**
 * 一个 poi 或定位点：经纬度、名称、地址、城市、电话、坐标类型（"GCJ02" 或 "BD09"）及到检索中心的距离（米）
 */
public class PoiBean {
    /**
     * Coordinates default to 0.0, so a bean never given a position reads as latitude 0, longitude
     * 0.
     */
    private double latitude;
    private double longitude;
    private String name;
    /**
     * Never null; "" until set, so it can be compared without a check.
     */
    private String address = "";
    private String cityName;
    private String telephone;
    /**
     * Stored as given; nothing here checks it against the two names.
     */
    private String coordType;
    private long distance;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    /**
     * A null address is stored as "".
     */
    public void setAddress(String address) {
        this.address = address == null ? "" : address;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getCoordType() {
        return coordType;
    }

    public void setCoordType(String coordType) {
        this.coordType = coordType;
    }

    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }
}
