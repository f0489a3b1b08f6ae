package com.quavador.aios.ui;

/**
 * Holder for one road polyline. TrafficMapView splits coordinates into ";"-separated
 * "longitude,latitude" points and parses color as an integer congestion level.
 */
public class RoadSegment {

    private String coordinates;
    private String color;

    public String getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }


}
