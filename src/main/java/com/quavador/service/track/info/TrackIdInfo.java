package com.quavador.service.track.info;

/**
 * Answer of the track start request: {"status":"success","trackId":"..."}.
 */
public class TrackIdInfo {
    private String trackId;

    public String getTrackId() {
        return trackId;
    }
}
