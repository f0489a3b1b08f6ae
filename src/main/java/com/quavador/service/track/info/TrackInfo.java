package com.quavador.service.track.info;

import java.util.ArrayList;
import java.util.List;

/**
 * Track summary. points stays empty, so its JSON holds the one "[]" that TrackManager fills with
 * the cached point objects before upload.
 */
public class TrackInfo {
    private String trackId;
    private String addr;
    private String time;
    /**
     * Metres travelled so far.
     */
    private int distance;
    private List<TrackPointInfo> points = new ArrayList<>();

    /**
     * addr and time are those of the latest point; deltaMetres is added to distance.
     */
    public void updateData(String trackId, String addr, String time, int deltaMetres) {
        this.trackId = trackId;
        this.addr = addr;
        this.time = time;
        distance += deltaMetres;
    }
}
