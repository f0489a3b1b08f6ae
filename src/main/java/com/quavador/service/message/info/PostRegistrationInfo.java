package com.quavador.service.message.info;

import java.io.Serializable;

/**
 * Device ID and registration are set once in the constructor and never change.
 */
public class PostRegistrationInfo implements Serializable {
    private String deviceId; //设备ID
    private String registration;
    public PostRegistrationInfo(String deviceId, String registration) {
        this.deviceId= deviceId;
        this.registration= registration;
    }
    public String getDeviceId() {
        return deviceId;
    }
    public String getRegistration() {
        return registration;
    }


}
