/*
 * Copies position and address out of a PoiBean, together with a time string. update overwrites all
 * four fields, so one object can follow the latest point in place.
 */
package com.quavador.service.track.info;

import com.quavador.service.aimap.bean.PoiBean;

/**
 * One recorded point. Flat on purpose: TrackManager counts points by their "{".
 */
public class TrackPointInfo {
    private double latitude;
    private double longitude;
    private String addr;
    private String time;

    public TrackPointInfo(PoiBean poi, String time) {
        update(poi, time);
    }

    public void update(PoiBean poi, String time) {
        latitude = poi.getLatitude();
        longitude = poi.getLongitude();
        // PoiBean never returns a null address, so addr is at least "".
        addr = poi.getAddress();
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddr() {
        return addr;
    }

    public String getTime() {
        return time;
    }
}
