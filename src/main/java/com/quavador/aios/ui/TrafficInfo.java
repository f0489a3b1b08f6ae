package com.quavador.aios.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder for one traffic display request. TrafficMapView checks whether type contains "road" or
 * "position"; value carries the road name or a "longitude,latitude" pair, and segments holds the
 * road polylines.
 */
public class TrafficInfo {

    private String type;

    private String value;
    /**
     * Starts as an empty list, so getSegments returns non-null unless setSegments(null) was
     * called.
     */
    private List<RoadSegment> segments   = new ArrayList<RoadSegment>();



    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


    public void setSegments(List<RoadSegment> segments) {
        this.segments = segments;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }


    public List<RoadSegment> getSegments() {
        return segments;
    }


}
