package com.quavador.service.track.provider;

import com.quavador.service.aimap.bean.PoiBean;

/**
 * Supplies TrackManager with the current position and the device-ID way for the track request.
 */
public interface LocationProvider {
    /**
     * Null when no location is available.
     */
    PoiBean getCurrentPoi();

    /**
     * The way DeviceInfo.getDeviceId reads the ID ("imei", "mac", "androidId", ...).
     */
    String getDeviceIdParam();
}
